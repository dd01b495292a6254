package cn.dalranex.yuanye.voice

/**
 * 通话期间的实时 UI 状态。
 */
data class VoiceCallUiState(
    val phase: VoiceCallPhase = VoiceCallPhase.CONNECTING,
    val muted: Boolean = false,
    val speakerOn: Boolean = false,
    val elapsedSec: Int = 0,
    val pulseLevel: Float = 0f,
    val errorMessage: String? = null,
    val summary: VoiceCallSummaryData? = null
)
