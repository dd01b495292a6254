/*
 * Holds a logged-in user's name, phone and token, which MainActivity stores in preferences.
 */
package cn.dalranex.yuanye.auth

data class YuanyeAuthSession(
    val name: String,
    val phone: String,
    val token: String
)
