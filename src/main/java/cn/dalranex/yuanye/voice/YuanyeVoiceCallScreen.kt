/*
 * Draws the full-screen voice call interface on top of a `YuanyeVoiceCallEngine`. The engine's
 * state is collected as Compose state, and every control sends its action back through engine
 * calls. The screen starts the engine when it enters composition and disposes of it when it
 * leaves. One `Box` shows either the summary page (phase SUMMARY with a summary present) or the
 * live-call layout, with a top bar above both. `PhoneDockButton` draws the two side controls of
 * the bottom dock.
 */
package cn.dalranex.yuanye.voice

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These shared palette constants are used by both composables: the three background colours form
 * the vertical gradient, sage is the secondary text and halo colour, emerald fills the call and
 * redial buttons, and red marks hang-up and error.
 */
private val CallBgTop = Color(0xFF0E3B2C)
private val CallBgMid = Color(0xFF09261C)
private val CallBgBottom = Color(0xFF061A13)
private val CallSage = Color(0xFFA8C9B8)
private val CallEmerald = Color(0xFF1E7A56)
private val CallHangupRed = Color(0xFFD94336)

/**
 * Splits whole seconds into minutes and seconds, each padded to at least two digits. For example,
 * 125 gives m=2 and s=5, so the result is "02:05". Minutes are never folded into hours, so 3725
 * gives "62:05".
 */
private fun formatCallTimer(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return "%02d:%02d".format(m, s)
}

/**
 * 元叶语音通话全屏界面。
 */
@Composable
fun YuanyeVoiceCallScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The engine is remembered without keys, so one instance lives as long as this screen stays in
    // composition. The application context keeps the engine from holding the Activity-scoped
    // context.
    val engine = remember { YuanyeVoiceCallEngine(context.applicationContext) }
    // `ui` is re-read on every recomposition, so each branch below reflects the latest phase,
    // mute, speaker, timer and error values from the engine.
    val ui by engine.state.collectAsState()

    // The key is the remembered engine, so `start` runs once on entry and `dispose` runs once when
    // the screen leaves composition. Calls to `start` from the buttons below reuse this same
    // instance.
    DisposableEffect(engine) {
        engine.start()
        onDispose { engine.dispose() }
    }

    // The target scale follows the phase. In LISTENING it grows by 0.30 per unit of `pulseLevel`,
    // so a level of 0.5 targets 1.15. SPEAKING holds 1.24, and every other phase rests at 1.0. The
    // animation glides toward each new target instead of jumping.
    val haloScale by animateFloatAsState(
        targetValue = when (ui.phase) {
            VoiceCallPhase.LISTENING -> 1.0f + ui.pulseLevel * 0.30f
            VoiceCallPhase.SPEAKING -> 1.24f
            else -> 1.0f
        },
        label = "haloScale"
    )

    // Children of this Box stack on top of each other. The top bar is drawn first, so the large
    // top paddings of the two layouts below leave room for it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CallBgTop, CallBgMid, CallBgBottom)))
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("YUANYE VOICE", color = CallSage, fontSize = 11.sp, letterSpacing = 2.sp)
            // The close button depends on the phase. It leaves the screen only once the call has
            // ended in SUMMARY or ERROR; in every other phase it ends the call and asks for a
            // summary, which keeps the screen open.
            IconButton(onClick = {
                if (ui.phase == VoiceCallPhase.SUMMARY || ui.phase == VoiceCallPhase.ERROR) {
                    onDismiss()
                } else {
                    engine.hangupAndSummarize()
                }
            }) {
                Text("×", color = Color.White.copy(alpha = 0.85f), fontSize = 22.sp)
            }
        }

        // The summary page needs both the SUMMARY phase and a non-null summary. If the phase is
        // SUMMARY but the summary is null, the code falls through to the call layout, which shows
        // the "通话纪要" status label.
        if (ui.phase == VoiceCallPhase.SUMMARY && ui.summary != null) {
            val summary = ui.summary!!
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(start = 24.dp, top = 64.dp, end = 24.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1 gives this text block all the height left over by the button row. Long
                // summaries scroll inside it while the buttons stay pinned at the bottom.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    Text(
                        "通话时长 ${formatCallTimer(summary.durationSec)}",
                        color = CallSage,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        summary.title,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(16.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color.White.copy(alpha = 0.08f)
                    ) {
                        Column(
                            Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Each bullet becomes its own text line. An empty list leaves the card
                            // with only the next-steps part, or with nothing inside it.
                            summary.bullets.forEach { bullet ->
                                Text(
                                    "· $bullet",
                                    color = Color(0xFFEBF4EF),
                                    fontSize = 14.sp,
                                    lineHeight = 22.sp
                                )
                            }
                            // The divider and the "建议下一步" header appear only when there is at
                            // least one next step, so they never show up without items under them.
                            if (summary.nextSteps.isNotEmpty()) {
                                HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
                                Text(
                                    "建议下一步",
                                    color = Color(0xFF8ED0AE),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                summary.nextSteps.forEach { step ->
                                    Text("→ $step", color = Color(0xFFCDE5D8), fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                    ) { Text("关闭") }
                    // "再次通话" restarts the same engine without leaving the screen. The layout
                    // switches back only when the engine moves the phase out of SUMMARY.
                    Button(
                        onClick = { engine.start() },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CallEmerald)
                    ) { Text("再次通话") }
                }
            }
            // Ending the Box content here keeps the live-call layout from being drawn underneath
            // the summary page.
            return@Box
        }

        // `SpaceBetween` pushes the avatar and status group to the top and the control dock to the
        // bottom.
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 24.dp, top = 96.dp, end = 24.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The 144dp box fixes the layout size of the avatar area. `scale` only changes
                // drawing, so at 1.24 the 132dp halo draws about 163.7dp wide, past this box,
                // without moving any neighbouring element.
                Box(
                    modifier = Modifier.size(144.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The halo turns a stronger green while the agent speaks. In every other phase
                    // it uses translucent sage.
                    Box(
                        modifier = Modifier
                            .size(132.dp)
                            .scale(haloScale)
                            .clip(CircleShape)
                            .background(
                                if (ui.phase == VoiceCallPhase.SPEAKING) {
                                    Color(0xFF5ED39A).copy(alpha = 0.25f)
                                } else {
                                    CallSage.copy(alpha = 0.16f)
                                }
                            )
                    )
                    Box(
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFFAF9F5))
                            .border(2.dp, Color.White.copy(alpha = 0.25f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Outlined.Eco,
                            contentDescription = "元叶智能体",
                            modifier = Modifier.size(44.dp),
                            tint = CallBgTop
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))
                Text("元叶智能体", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))

                // This `when` over the phase is exhaustive with no `else` branch, so every phase
                // has a label. Mute changes the text only in LISTENING; during SPEAKING the muted
                // state is not shown here.
                val statusLabel = when (ui.phase) {
                    VoiceCallPhase.CONNECTING -> "正在接通元叶智能体…"
                    VoiceCallPhase.LISTENING -> when {
                        ui.muted -> "已静音"
                        else -> "通话中 · 熄屏也可实时沟通"
                    }
                    VoiceCallPhase.SPEAKING -> "元叶正在回复 · 随时可开口打断"
                    VoiceCallPhase.SUMMARIZING -> "通话结束，正在整理纪要…"
                    VoiceCallPhase.ERROR -> "通话已中断"
                    VoiceCallPhase.SUMMARY -> "通话纪要"
                }
                Text(statusLabel, color = CallSage, fontSize = 13.sp)

                Spacer(Modifier.height(14.dp))
                // The timer reads `elapsedSec` from the engine; this screen does no counting of
                // its own.
                Text(
                    formatCallTimer(ui.elapsedSec),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = FontFamily.Monospace
                )

                // The error banner depends only on `errorMessage` being non-null, not on the
                // phase. A message therefore stays visible in any phase of the call layout until
                // the engine clears it.
                ui.errorMessage?.let { err ->
                    Spacer(Modifier.height(16.dp))
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = CallHangupRed.copy(alpha = 0.28f)
                    ) {
                        Text(
                            err,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            color = Color(0xFFFFD6D1),
                            fontSize = 12.sp
                        )
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Mute and the speaker button below share the same rule: both are disabled in
                // ERROR and SUMMARIZING and enabled in every other phase of this layout.
                PhoneDockButton(
                    icon = if (ui.muted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
                    label = if (ui.muted) "已静音" else "静音",
                    active = ui.muted,
                    enabled = ui.phase != VoiceCallPhase.ERROR && ui.phase != VoiceCallPhase.SUMMARIZING,
                    onClick = { engine.toggleMute() }
                )

                // The centre slot depends on the phase. In ERROR it offers redial, which calls
                // `start` again; in every other phase it offers hang-up.
                when {
                    ui.phase == VoiceCallPhase.ERROR -> {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            FilledIconButton(
                                onClick = { engine.start() },
                                modifier = Modifier.size(68.dp),
                                shape = CircleShape,
                                colors = IconButtonDefaults.filledIconButtonColors(
                                    containerColor = CallEmerald,
                                    contentColor = Color.White
                                )
                            ) {
                                // A rotation of -135 degrees turns the handset icon 135 degrees
                                // counterclockwise. The hang-up button below uses the same
                                // rotation.
                                Icon(Icons.Outlined.Call, contentDescription = "重拨", modifier = Modifier.rotate(-135f))
                            }
                            Spacer(Modifier.height(6.dp))
                            Text("重拨", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                        }
                    }
                    else -> {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Hang-up is disabled during SUMMARIZING. Once summarizing has begun,
                            // `hangupAndSummarize` cannot be sent again from this button, although
                            // the top close button still calls it in that phase.
                            FilledIconButton(
                                onClick = { engine.hangupAndSummarize() },
                                modifier = Modifier.size(68.dp),
                                shape = CircleShape,
                                colors = IconButtonDefaults.filledIconButtonColors(
                                    containerColor = CallHangupRed,
                                    contentColor = Color.White
                                ),
                                enabled = ui.phase != VoiceCallPhase.SUMMARIZING
                            ) {
                                Icon(
                                    Icons.Outlined.Call,
                                    contentDescription = "挂断",
                                    modifier = Modifier.rotate(-135f)
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            Text("挂断", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                        }
                    }
                }

                PhoneDockButton(
                    icon = if (ui.speakerOn) Icons.Outlined.VolumeUp else Icons.Outlined.Hearing,
                    label = if (ui.speakerOn) "扬声器" else "听筒",
                    active = ui.speakerOn,
                    enabled = ui.phase != VoiceCallPhase.ERROR && ui.phase != VoiceCallPhase.SUMMARIZING,
                    onClick = { engine.toggleSpeaker() }
                )
            }
        }
    }
}

/**
 * Draws a round toggle with its caption underneath. When `active` is true the colours invert to a
 * white fill with a dark green icon; otherwise the fill is translucent white with a white icon.
 * `enabled` is passed straight through to the button.
 */
@Composable
private fun PhoneDockButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier.size(56.dp),
            shape = CircleShape,
            enabled = enabled,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (active) Color.White else Color.White.copy(alpha = 0.14f),
                contentColor = if (active) CallBgTop else Color.White
            )
        ) {
            // The label also serves as the icon's content description, so accessibility services
            // read the same text the caption shows.
            Icon(icon, label, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White.copy(alpha = 0.78f), fontSize = 12.sp)
    }
}
