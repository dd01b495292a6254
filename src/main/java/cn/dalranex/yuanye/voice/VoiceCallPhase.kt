package cn.dalranex.yuanye.voice

/** 通话阶段。 */
enum class VoiceCallPhase { CONNECTING, LISTENING, SPEAKING, SUMMARIZING, SUMMARY, ERROR }
