/*
 * Carries a finished call's summary: bullet points, next steps, plain text and duration in
 * seconds.
 */
package cn.dalranex.yuanye.voice

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so decoding accepts input with missing keys.
 */
@Serializable
data class VoiceCallSummaryData(
    val title: String = "元叶语音通话纪要",
    val bullets: List<String> = emptyList(),
    val nextSteps: List<String> = emptyList(),
    val plainSummary: String = "",
    val durationSec: Int = 0
)
