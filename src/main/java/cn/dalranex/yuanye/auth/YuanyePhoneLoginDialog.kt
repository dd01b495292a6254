/*
 * Shows a phone-and-SMS-code login dialog. The send button asks the server for a code and starts a
 * countdown. The login button posts the phone and code, and on success builds a YuanyeAuthSession
 * for the caller. Both requests run in the composition's coroutine scope through YuanyeApi.post
 * and decode the reply. Any thrown failure or negative reply lands in the one shared error text
 * shown under the fields. The countdown is a single integer state that re-arms a one-second effect
 * until it reaches zero.
 */
package cn.dalranex.yuanye.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dalranex.yuanye.InkMuted
import cn.dalranex.yuanye.PuerhAccent
import cn.dalranex.yuanye.data.YuanyeApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 手机号 + 短信验证码登录框。验证通过后把会话交给 onLoggedIn，由调用方保存并关闭对话框。
 */
@Composable
fun YuanyePhoneLoginDialog(onDismiss: () -> Unit, onLoggedIn: (YuanyeAuthSession) -> Unit) {
    // Both fields are trimmed on every keystroke, so leading or trailing spaces never reach the
    // server.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Cleared at the start of each request and set by whichever request last failed; null hides
    // the red message line.
    var error by remember { mutableStateOf<String?>(null) }
    // Seconds left before another code may be asked for; 0 means the send button is enabled.
    var cooldown by remember { mutableIntStateOf(0) }
    // Coroutines launched here are cancelled when the dialog leaves the composition, so a reply
    // that arrives after dismissal is not applied.
    val scope = rememberCoroutineScope()
    // Keyed on cooldown, so each decrement restarts the effect, which waits a second and
    // decrements again. A reply of 30 counts 30, 29, and so on down to 0 over about thirty
    // seconds, then stops.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown--
        }
    }

    fun sendCode() {
        scope.launch {
            error = null
            runCatching {
                // A non-2xx answer or a network error throws inside runCatching, and its message
                // becomes the error. A 2xx body with ok false uses its own error field or the
                // default text.
                YuanyeApi.json.decodeFromString<SmsSendResp>(YuanyeApi.post("/api/auth/sms/send", mapOf("phone" to phone)))
            }.onSuccess { resp ->
                if (resp.ok) cooldown = resp.cooldownSec
                else error = resp.error ?: "验证码发送失败"
            }.onFailure { error = it.message ?: "网络异常" }
        }
    }

    fun verify() {
        scope.launch {
            error = null
            runCatching {
                YuanyeApi.json.decodeFromString<SmsVerifyResp>(
                    YuanyeApi.post("/api/auth/sms/verify", mapOf("phone" to phone, "code" to code))
                )
            }.onSuccess { resp ->
                val token = resp.token
                // Login needs both ok and a token. The session's name falls back to empty, and its
                // phone falls back to the number typed in, when the reply omits them. Closing the
                // dialog is left to onLoggedIn.
                if (resp.ok && token != null) onLoggedIn(YuanyeAuthSession(resp.name.orEmpty(), resp.phone ?: phone, token))
                else error = resp.error ?: "登录失败"
            }.onFailure { error = it.message ?: "网络异常" }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("手机号快速登录", fontSize = 17.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.trim() },
                    label = { Text("手机号") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.trim() },
                        label = { Text("验证码") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.weight(1f),
                    )
                    // Disabled while the countdown runs, so another code cannot be requested until
                    // it reaches zero; meanwhile the label shows the seconds left, for example
                    // 30s.
                    TextButton(onClick = { sendCode() }, enabled = cooldown == 0) {
                        Text(if (cooldown > 0) "${cooldown}s" else "获取验证码", color = if (cooldown > 0) InkMuted else PuerhAccent)
                    }
                }
                error?.let { Text(it, color = Color(0xFF9E352B), fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = { verify() }) { Text("登录", color = PuerhAccent) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = InkMuted) }
        },
    )
}
