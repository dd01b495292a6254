/*
 * Drives the app through MainActivity under Robolectric against a MockWebServer. Its dispatcher
 * looks up each request path in a mutable route table and answers 404 for paths without a route.
 * The server rule runs first and points YuanyeApi.baseUrl at it, so the activity's first loads
 * already reach the stub. Tests change routes before acting, then poll with waitUntil, which
 * advances the compose clock frame by frame so that coroutines resumed from network threads get to
 * run.
 */
package cn.dalranex.yuanye

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.dalranex.yuanye.data.YuanyeApi
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The extra key checks that unknown fields are ignored. Estimates come from price times weight:
 * 182.5 × 20 = 3650, 182.5 × 50 = 9125 and 96 × 20 = 1920. The third row, priced per cake, is
 * expected to show a per-cake note instead of an estimate.
 */
private const val MARKET = """{"domain":"market_prices","extra":1,"prices":[
 {"source_kind":"m","category":"c","item_name":"勐海春茶毛料","origin_or_spec":"云南勐海","price_mid":182.5,"unit":"kg","trend_label":"上涨"},
 {"source_kind":"m","category":"c","item_name":"临沧大叶种","origin_or_spec":"云南临沧","price_mid":96,"unit":"公斤","trend_label":"持平"},
 {"source_kind":"m","category":"c","item_name":"勐海熟茶饼","origin_or_spec":"云南勐海","price_mid":128,"unit":"饼","trend_label":"下跌"}]}"""
/**
 * Distinct counts 1 to 6, so each domain's line can be matched to one number.
 */
private const val COUNTS =
    """{"brands":1,"marketPrices":2,"districts":3,"catalogItems":4,"editorialItems":5,"exchangeLeads":6}"""

/** Every job runs from MainActivity; mockwebserver stands in for the 元叶 server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // a phone-sized screen, so that all six domains and the call dock fit
class YuanyeAppTest {
    /**
     * A concurrent map, because the dispatcher reads it on server threads while tests replace
     * entries.
     */
    private val routes = ConcurrentHashMap<String, () -> MockResponse>().apply {
        put("/api/facts/market_prices") { json(200, MARKET) }
        put("/api/facts/counts") { json(200, COUNTS) }
    }

    @get:Rule(order = 0)
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.requestUrl!!.encodedPath]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        // Set while the rule is created, before the activity rule (order 1) launches MainActivity.
        YuanyeApi.baseUrl = url("").toString().removeSuffix("/")
    }

    // A StandardTestDispatcher resumes the app's coroutines on the main thread, as on a device.
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    /** Each poll advances the test clock a frame, which runs coroutines resumed from other threads. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.mainClock.advanceTimeByFrame()
        condition()
    }

    private fun waitFor(text: String, byDescription: Boolean = false) = waitUntil {
        val nodes = if (byDescription) compose.onAllNodes(hasContentDescription(text))
        else compose.onAllNodes(hasText(text), useUnmergedTree = true)
        nodes.fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsMarketRowsWithEstimatesThatFollowTheChips() {
        compose.onNodeWithText("快速登录").assertExists()
        compose.onNodeWithText("六大数据域").assertExists()
        compose.onNodeWithText("语音打给智能体", useUnmergedTree = true).assertExists()
        waitFor("20kg 预估 ¥3650")
        compose.onNodeWithText("云南勐海 · 上涨").assertExists()
        // The list price of 182.5 is expected to appear as 182.
        compose.onNodeWithText("¥182 / kg").assertExists()
        compose.onNodeWithText("20kg 预估 ¥1920").assertExists()
        compose.onNodeWithText("按饼核价").assertExists()
        // Takes the first recorded request and expects it to carry the default district and a
        // limit of 6.
        val url = server.takeRequest().requestUrl!!
        assertEquals("云南", url.queryParameter("district"))
        assertEquals("6", url.queryParameter("limit"))

        compose.onNodeWithText("50kg").performClick()
        // 182.5 × 50 = 9125 once the 50kg chip is picked.
        waitFor("50kg 预估 ¥9125")
    }

    @Test
    fun domainsTabShowsTheSixCounts() {
        compose.onNodeWithText("六大数据域").performClick()
        waitFor("供需线索")
        listOf("品牌档案", "原料行情", "商圈样本", "商城货盘", "观点资讯").forEach { compose.onNodeWithText(it).assertExists() }
        (1..6).forEach { compose.onNodeWithText("$it 条").assertExists() }
    }

    @Test
    fun failureShowsServerErrorUntilRefreshSucceeds() {
        // YuanyeApi.call turns this 503 into an IOException carrying the error text, which the
        // screen is expected to show.
        routes["/api/facts/market_prices"] = { json(503, """{"error":"行情服务维护中"}""") }
        // Recreating the activity repeats the start-up load, now against the failing route.
        compose.activityRule.scenario.recreate()
        waitFor("行情服务维护中")

        routes["/api/facts/market_prices"] = { json(200, MARKET) }
        compose.onNodeWithText("刷新数据").performClick()
        waitFor("20kg 预估 ¥3650")
        compose.onNodeWithText("行情服务维护中").assertDoesNotExist()
    }

    private fun openLoginAndVerify(code: String) {
        // A 30-second cooldown, so the send button's label becomes 30s once the code has been
        // requested.
        routes["/api/auth/sms/send"] = { json(200, """{"ok":true,"cooldownSec":30}""") }
        compose.onNodeWithText("快速登录").performClick()
        compose.onNodeWithText("手机号").performTextInput("13800001234")
        compose.onNodeWithText("获取验证码").performClick()
        // Waiting for the countdown confirms the send reply was decoded before the code is typed.
        waitFor("30s")
        compose.onNodeWithText("验证码").performTextInput(code)
        compose.onNodeWithText("登录").performClick()
    }

    @Test
    fun smsLoginSavesTheSessionAndANewStartRestoresIt() {
        routes["/api/auth/sms/verify"] = { json(200, """{"ok":true,"name":"张三","phone":"13800001234","token":"t-1"}""") }
        openLoginAndVerify("246810")
        waitFor("已登录 · 张三")
        val prefs = compose.activity.getSharedPreferences("yuanye_auth", Context.MODE_PRIVATE)
        // The session is expected in the yuanye_auth preferences under name, phone and token.
        assertEquals(listOf("张三", "13800001234", "t-1"), listOf("name", "phone", "token").map { prefs.getString(it, null) })
        val bodies = (1..server.requestCount).map { server.takeRequest().body.readUtf8() }
        // YuanyeApi.post encodes the map in insertion order, so the verify body is exactly phone,
        // then code.
        assertTrue(bodies.toString(), """{"phone":"13800001234","code":"246810"}""" in bodies)

        // A new activity must read the saved session back from preferences.
        compose.activityRule.scenario.recreate()
        waitFor("已登录 · 张三")
    }

    @Test
    fun wrongCodeShowsTheErrorAndKeepsTheDialogOpen() {
        // A 400 makes YuanyeApi.call throw with the error text. So the dialog's onFailure branch
        // shows it, not the ok=false branch.
        routes["/api/auth/sms/verify"] = { json(400, """{"ok":false,"error":"验证码错误"}""") }
        openLoginAndVerify("000000")
        waitFor("验证码错误")
        compose.onNodeWithText("登录").assertExists()
        compose.onNodeWithText("快速登录").assertExists()
    }

    /** The mic delivers 20 ms of a steady tone per read, as a real recorder paces its reads. */
    private fun grantMic() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                // A constant 3000 gives a nonzero pulse level and makes every read a full
                // 320-sample frame.
                audioData.fill(3000, offsetInShorts, offsetInShorts + sizeInShorts)
                return sizeInShorts
            }
        })
    }

    /** Answers the first mic frame with two seconds of agent audio and a hang-up with a summary. */
    private fun voiceAgent(frames: AtomicInteger) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Only the first frame is answered. 64000 bytes are 2000 ms at 32 bytes per ms, long
            // enough for the speaking phase to be seen.
            if (frames.getAndIncrement() == 0) webSocket.send(ByteArray(64000).toByteString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if ("hangup" !in text) return
            // Sent before the close, so the engine is already in SUMMARY when onClosing arrives
            // and no error is raised. 75 seconds is expected to show as 01:15.
            webSocket.send("""{"title":"测试纪要","bullets":["说了 1 段"],"nextSteps":["再聊聊"],"durationSec":75}""")
            webSocket.close(1000, null)
        }
    })

    @Test
    fun voiceCallStreamsTheMicPlaysTheAgentAndEndsWithItsSummary() {
        val frames = AtomicInteger()
        routes["/api/voice/call"] = { voiceAgent(frames) }
        grantMic()
        compose.onNodeWithText("语音打给智能体", useUnmergedTree = true).performClick()
        waitFor("元叶正在回复 · 随时可开口打断")

        compose.onNodeWithContentDescription("静音").performClick()
        waitFor("已静音", byDescription = true)
        // Lets frames read before the mute took effect reach the server.
        Thread.sleep(100)
        val sent = frames.get()
        Thread.sleep(300)
        // With a read every 20 ms, 300 ms unmuted would add about 15 frames, so an unchanged count
        // shows that muting stops sending.
        assertEquals(sent, frames.get())

        compose.onNodeWithContentDescription("挂断").performClick()
        waitFor("测试纪要")
        compose.onNodeWithText("通话时长 01:15").assertExists()
        compose.onNodeWithText("· 说了 1 段").assertExists()
        compose.onNodeWithText("→ 再聊聊").assertExists()

        val loads = server.requestCount
        compose.onNodeWithText("关闭").performClick()
        waitFor("语音打给智能体")
        // Closing the summary is expected to trigger another request to the server.
        waitUntil { server.requestCount > loads }
    }

    @Test
    fun refusedCallShowsTheErrorAndRedialConnects() {
        grantMic()
        compose.onNodeWithText("语音打给智能体", useUnmergedTree = true).performClick()
        // No route yet, so the upgrade gets a 404 and the engine's onFailure reports the failure.
        waitFor("通话已中断")
        // An empty server listener still accepts the upgrade, which is enough for onOpen to
        // connect the redial.
        routes["/api/voice/call"] = { MockResponse().withWebSocketUpgrade(object : WebSocketListener() {}) }
        compose.onNodeWithContentDescription("重拨").performClick()
        waitFor("通话中 · 熄屏也可实时沟通")
    }

    @Test
    fun deniedMicShowsWhyNoCallStarts() {
        compose.onNodeWithText("语音打给智能体", useUnmergedTree = true).performClick()
        // grantMic is not called here, so the click asks for the permission, and the test answers
        // that request with a denial.
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        waitFor("需要允许麦克风权限才能打电话给元叶智能体")
    }
}
