/*
 * Decodes SMS verification replies; absent fields mean failure, with name, phone, token and error
 * null.
 */
package cn.dalranex.yuanye.auth

import kotlinx.serialization.Serializable

@Serializable
data class SmsVerifyResp(
    val ok: Boolean = false,
    val name: String? = null,
    val phone: String? = null,
    val token: String? = null,
    val error: String? = null
)
