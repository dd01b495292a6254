/*
 * Runs one voice call at a time over a WebSocket. start opens the socket, and the Listener's
 * onOpen starts an elapsed-time ticker and a mic coroutine that streams 20 ms PCM frames. Binary
 * messages are played through a lazily created AudioTrack, and a text message is decoded as the
 * closing summary. All progress goes through the single state flow, whose phase decides which
 * callbacks act. The listener field marks the current call, so late callbacks from a replaced
 * socket are dropped.
 */
package cn.dalranex.yuanye.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import cn.dalranex.yuanye.data.YuanyeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

private const val SAMPLE_RATE = 16000
// PCM 16-bit mono at 16 kHz: 32 bytes per millisecond.
private const val BYTES_PER_MS = SAMPLE_RATE * 2 / 1000

/**
 * 元叶语音通话：麦克风 PCM 经 WebSocket 推给服务端，服务端的语音经 AudioTrack 播放，挂断时取回通话纪要。
 * One instance serves several calls in a row; each start() begins a fresh one.
 */
class YuanyeVoiceCallEngine(context: Context) {
    /**
     * Written from the mic thread, socket threads and timers through update, which retries when
     * another writer changed the value in between.
     */
    private val _state = MutableStateFlow(VoiceCallUiState())
    val state: StateFlow<VoiceCallUiState> = _state

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others; the scope lives until
     * dispose.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var socket: WebSocket? = null
    private var listener: Listener? = null
    private var track: AudioTrack? = null
    private var micJob: Job? = null
    private var timerJob: Job? = null
    private var speakingJob: Job? = null
    /**
     * Wall-clock millisecond at which all audio written so far should have finished playing; it
     * only moves forward.
     */
    private var playedUntil = 0L

    fun start() {
        stopCall()
        // Starts from a fresh state but carries over the speaker choice.
        _state.value = VoiceCallUiState(speakerOn = _state.value.speakerOn)
        val request = Request.Builder().url("${YuanyeApi.baseUrl}/api/voice/call").build()
        // Set before connecting, since the first callbacks may come before newWebSocket returns.
        val current = Listener().also { listener = it }
        socket = YuanyeApi.http.newWebSocket(request, current)
    }

    /**
     * The pulse is zeroed because the mic loop stops updating it while muted.
     */
    fun toggleMute() = _state.update { it.copy(muted = !it.muted, pulseLevel = 0f) }

    fun toggleSpeaker() {
        _state.update { it.copy(speakerOn = !it.speakerOn) }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = _state.value.speakerOn
    }

    /** Stops the mic and the timer and asks the server for the summary, which ends the call. */
    fun hangupAndSummarize() {
        // Repeated taps, or a tap after the call has ended or failed, do nothing.
        val phase = _state.value.phase
        if (phase == VoiceCallPhase.SUMMARIZING || phase == VoiceCallPhase.SUMMARY || phase == VoiceCallPhase.ERROR) return
        stopAudio()
        _state.update { it.copy(phase = VoiceCallPhase.SUMMARIZING, pulseLevel = 0f) }
        // The socket stays open so that the summary can arrive as a text message, which moves the
        // phase to SUMMARY.
        socket?.send("""{"type":"hangup"}""")
    }

    fun dispose() {
        stopCall()
        // Cancelling the scope ends every remaining coroutine, so the engine cannot run another
        // call afterwards.
        scope.cancel()
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    private fun stopAudio() {
        micJob?.cancel()
        timerJob?.cancel()
        speakingJob?.cancel()
        track?.release()
        track = null
    }

    private fun stopCall() {
        stopAudio()
        socket?.cancel()
        socket = null
        // Clearing listener makes the old Listener's identity checks fail, so its pending
        // callbacks change nothing.
        listener = null
    }

    private fun fail(message: String) {
        stopAudio()
        _state.update { it.copy(phase = VoiceCallPhase.ERROR, errorMessage = message, pulseLevel = 0f) }
    }

    @SuppressLint("MissingPermission") // The screen opens only once RECORD_AUDIO is granted.
    private fun startMic(ws: WebSocket) {
        // Reads block, so the loop runs on the IO dispatcher. Cancelling micJob ends the loop, and
        // the finally releases the recorder.
        micJob = scope.launch(Dispatchers.IO) {
            val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // The record buffer holds at least 80 ms (2560 bytes), so a few 20 ms reads can queue
            // up.
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 20 * BYTES_PER_MS * 4)
            )
            // 320 shorts hold 20 ms of mono 16-bit audio at 16 kHz.
            val pcm = ShortArray(20 * BYTES_PER_MS / 2)
            try {
                recorder.startRecording()
                while (isActive) {
                    val n = recorder.read(pcm, 0, pcm.size)
                    // While muted, frames are still read, so the recorder keeps draining, but they
                    // are dropped and nothing is sent.
                    if (n <= 0 || _state.value.muted) continue
                    // RMS is normalised to full scale and then boosted four times for the pulse: a
                    // steady 3000 gives about 0.092, shown as about 0.37.
                    val rms = sqrt((0 until n).sumOf { pcm[it].toDouble() * pcm[it] } / n) / Short.MAX_VALUE
                    _state.update { it.copy(pulseLevel = (rms * 4).coerceAtMost(1.0).toFloat()) }
                    // The server gets little-endian 16-bit samples, n * 2 bytes per frame, which
                    // is 640 bytes for a full read.
                    val bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                    bytes.asShortBuffer().put(pcm, 0, n)
                    ws.send(bytes.array().toByteString())
                }
            } finally {
                recorder.release()
            }
        }
    }

    private fun play(bytes: ByteString) {
        // The track is built on the first audio frame and reused for the rest of the call until
        // stopAudio releases it. Its buffer holds one second, 32000 bytes.
        val player = track ?: AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(1000 * BYTES_PER_MS)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play(); track = it }
        // The phase stays SPEAKING until everything queued so far has had time to play.
        val now = System.currentTimeMillis()
        // Each chunk extends the end time by its own length. 64000 bytes add 2000 ms; if 32000
        // more arrive 500 ms later, the end moves to 2500 ms from that moment.
        playedUntil = maxOf(playedUntil, now) + bytes.size / BYTES_PER_MS
        _state.update { it.copy(phase = VoiceCallPhase.SPEAKING) }
        // Only the latest timer may flip the phase back, so back-to-back chunks keep the phase at
        // SPEAKING.
        speakingJob?.cancel()
        speakingJob = scope.launch {
            delay(playedUntil - now)
            // Other phases are left alone, for example SUMMARIZING after a hangup.
            _state.update { if (it.phase == VoiceCallPhase.SPEAKING) it.copy(phase = VoiceCallPhase.LISTENING) else it }
        }
        // In stream mode, write can wait for room in the track's buffer; it runs on the socket's
        // reader thread.
        player.write(bytes.toByteArray(), 0, bytes.size)
    }

    /** Callbacks of a call that start() has since replaced are ignored. */
    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Ignores a socket replaced by a later start, and any open that comes after the phase
            // has moved on.
            if (this !== listener || _state.value.phase != VoiceCallPhase.CONNECTING) return
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            _state.update { it.copy(phase = VoiceCallPhase.LISTENING) }
            timerJob = scope.launch {
                while (isActive) {
                    delay(1000)
                    _state.update { it.copy(elapsedSec = it.elapsedSec + 1) }
                }
            }
            startMic(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val phase = _state.value.phase
            // Audio that arrives after a hangup or an error is dropped.
            if (this === listener && (phase == VoiceCallPhase.LISTENING || phase == VoiceCallPhase.SPEAKING)) play(bytes)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (this !== listener) return
            // Any text frame is taken as the summary; one that fails to decode ends the call with
            // an error.
            val summary = runCatching { YuanyeApi.json.decodeFromString<VoiceCallSummaryData>(text) }
                .getOrElse { return fail(it.message ?: "通话纪要无法解析") }
            _state.update { it.copy(phase = VoiceCallPhase.SUMMARY, summary = summary) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with a normal close to finish the handshake.
            webSocket.close(1000, null)
            // A close before the summary arrived counts as a dropped call; after SUMMARY it is the
            // expected end.
            if (this === listener && _state.value.phase != VoiceCallPhase.SUMMARY) fail("通话已断开")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (this === listener && _state.value.phase != VoiceCallPhase.SUMMARY) fail(t.message ?: "连接失败")
        }
    }
}
