/*
 * Decodes SMS send replies; absent fields mean failure and a 60-second cooldown.
 */
package cn.dalranex.yuanye.auth

import kotlinx.serialization.Serializable

@Serializable
data class SmsSendResp(
    val ok: Boolean = false,
    val error: String? = null,
    val cooldownSec: Int = 60
)
