/*
 * Builds the app's single Compose screen: the activity hands its content to YuanyeNativeApp, which
 * keeps the tab, price rows, snapshot counts, weight choice, loading, error, call and login state
 * in remembered holders. When it enters composition it runs refresh, which loads market rows and
 * then snapshot counts through YuanyeApi and turns any failure into a message above the content.
 * Tabs 0 and 1 list price cards for the chosen weight, and any other tab lists six domain counts
 * from the snapshot. The login chip opens a phone login dialog whose result is written to private
 * preferences and read back on the next launch. The call button checks for the microphone
 * permission, or requests it, before swapping the whole screen for the voice call page.
 */
package cn.dalranex.yuanye

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.dalranex.yuanye.auth.YuanyeAuthSession
import cn.dalranex.yuanye.auth.YuanyePhoneLoginDialog
import cn.dalranex.yuanye.data.LightCounts
import cn.dalranex.yuanye.data.MarketPriceRow
import cn.dalranex.yuanye.data.YuanyeApi
import cn.dalranex.yuanye.voice.YuanyeVoiceCallScreen
import kotlinx.coroutines.launch

/**
 * Only hosts the composable; all screen state lives in plain remember calls inside
 * YuanyeNativeApp, so it is rebuilt, and refresh runs again, when the activity is recreated.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { YuanyeNativeApp() }
    }
}

/** 界面配色。 */
private val PuerhForest = Color(0xFF0F172A)
/**
 * PuerhAccent, InkPrimary and InkMuted carry no private modifier, so they are visible outside this
 * file, while the other colours are file-private.
 */
val PuerhAccent = Color(0xFF0F4C3A)
private val WarmPaper = Color(0xFFF3F5F7)
private val SageSoft = Color(0xFFE6F0EC)
val InkPrimary = Color(0xFF0F172A)
val InkMuted = Color(0xFF475569)
private val BorderLight = Color(0xFFD8DFE5)
private val AmberGold = Color(0xFFC88A2E)

/**
 * The state holders, the coroutine scope and the permission launcher are all declared before the
 * voice-call early return, so they stay in composition during a call and keep the tab, prices and
 * session intact when the call page is dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YuanyeNativeApp() {
    val tab = remember { mutableIntStateOf(0) } // 0、1 显示行情，其余显示六大数据域
    val marketRows = remember { mutableStateOf<List<MarketPriceRow>>(emptyList()) }
    val snapshot = remember { mutableStateOf<LightCounts?>(null) }
    // Weight in kg handed to each price card; it starts at 20 so the middle of the 10/20/50 chips
    // is selected on first show, and only those chips change it.
    val qty = remember { mutableIntStateOf(20) }
    // Starts true because the first refresh is launched right after the first composition, so the
    // progress bar is already showing before any data arrives.
    val loading = remember { mutableStateOf(true) }
    // Null hides the red message; refresh clears it at its start, and a denied microphone request
    // also writes here.
    val errorText = remember { mutableStateOf<String?>(null) }
    // 为 true 时用语音通话页替换整个 Scaffold。
    val inVoiceCall = remember { mutableStateOf(false) }
    val showLoginDialog = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // The same private prefs file holds name, phone and token for the session restore and the login
    // handler below.
    val prefs = remember { ctx.getSharedPreferences("yuanye_auth", Context.MODE_PRIVATE) }
    // A session is restored only when a token was stored; with no token there is no session,
    // whatever name or phone were saved. A missing name falls back to the default label and a
    // missing phone to an empty string.
    val authSession = remember {
        mutableStateOf<YuanyeAuthSession?>(
            prefs.getString("token", null)?.let {
                YuanyeAuthSession(prefs.getString("name", "元叶用户") ?: "", prefs.getString("phone", "") ?: "", it)
            }
        )
    }
    // refresh launches on this scope; because it is created before the early return, a load
    // started before a call keeps running while the call page shows.
    val scope = rememberCoroutineScope()

    // Because it is registered before the early return, the launcher stays registered while the
    // call page shows. A grant opens the call page directly, and a denial only posts the message,
    // which the next refresh clears.
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) inVoiceCall.value = true
        else errorText.value = "需要允许麦克风权限才能打电话给元叶智能体"
    }

    // Returning here skips the dialog, the refresh function and the LaunchedEffect below. When the
    // call ends, that LaunchedEffect enters composition again, so refresh runs again.
    if (inVoiceCall.value) {
        YuanyeVoiceCallScreen(onDismiss = { inVoiceCall.value = false })
        return
    }

    if (showLoginDialog.value) {
        // On success the session is written to prefs with apply, which commits in memory and
        // writes to disk in the background. Only then is the state updated and the dialog closed,
        // so the next launch restores the session through the prefs block above.
        YuanyePhoneLoginDialog(
            onDismiss = { showLoginDialog.value = false },
            onLoggedIn = { sess ->
                prefs.edit()
                    .putString("name", sess.name)
                    .putString("phone", sess.phone)
                    .putString("token", sess.token)
                    .apply()
                authSession.value = sess
                showLoginDialog.value = false
            },
        )
    }

    // Both fetches share one runCatching and run in order. If the price fetch throws, the snapshot
    // fetch is skipped and the old snapshot stays. If only the snapshot fetch throws, the new
    // prices are kept. Either way loading is reset, because runCatching holds the exception
    // instead of letting it escape.
    fun refresh() {
        scope.launch {
            loading.value = true
            errorText.value = null
            runCatching {
                marketRows.value = YuanyeApi.fetchMarketPrices(district = "云南", limit = 6)
                snapshot.value = YuanyeApi.fetchSnapshot()
            }.onFailure { errorText.value = it.message ?: "网络异常" }
            loading.value = false
        }
    }
    // With the constant Unit key this runs once each time the composable enters composition, which
    // includes each return from a voice call.
    LaunchedEffect(Unit) { refresh() }

    Scaffold(
        containerColor = WarmPaper,
        topBar = {
            TopAppBar(
                title = {
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text("元叶智能体", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "示例学院 · 示例团队连线",
                            fontSize = 11.sp,
                            color = Color.White.copy(alpha = 0.75f),
                        )
                    }
                },
                actions = {
                    AssistChip(
                        onClick = {
                            if (!showLoginDialog.value) showLoginDialog.value = true
                        },
                        label = {
                            val n = authSession.value?.name
                            Text(
                                when {
                                    // A session whose name is blank or missing shows only the
                                    // logged-in label, and no session shows the login offer. The
                                    // chip still opens the dialog when the user is already logged
                                    // in.
                                    authSession.value != null && !n.isNullOrBlank() -> "已登录 · $n"
                                    authSession.value != null -> "已登录"
                                    else -> "快速登录"
                                },
                                fontSize = 11.sp,
                            )
                        },
                        leadingIcon = { Icon(Icons.Filled.MailOutline, null, tint = Color.White, modifier = Modifier.size(18.dp)) },
                        modifier = Modifier.padding(end = 4.dp),
                    )
                    AssistChip(
                        onClick = { refresh() },
                        label = { Text("刷新数据", fontSize = 11.sp) },
                        leadingIcon = { Icon(Icons.Filled.Refresh, null, tint = Color.White, modifier = Modifier.size(18.dp)) },
                        modifier = Modifier.padding(end = 4.dp, top = 4.dp),
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PuerhForest, titleContentColor = Color.White, actionIconContentColor = Color.White),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                NavigationBarItem(
                    selected = tab.intValue == 0,
                    onClick = { tab.intValue = 0 },
                    icon = { Icon(Icons.Filled.BarChart, null) },
                    label = { Text("行情", fontSize = 11.sp) },
                )
                NavigationBarItem(
                    selected = tab.intValue == 1,
                    onClick = { tab.intValue = 1 },
                    icon = { Icon(Icons.Filled.MailOutline, null) },
                    label = { Text("问一问", fontSize = 11.sp) },
                )
                NavigationBarItem(
                    selected = tab.intValue == 2,
                    onClick = { tab.intValue = 2 },
                    icon = { Icon(Icons.Filled.Layers, null) },
                    label = { Text("六大数据域", fontSize = 11.sp) },
                )
            }
        },
        floatingActionButton = {
            // 拨号键：有麦克风权限时直接进入语音通话，否则先申请权限。
            ExtendedFloatingActionButton(
                onClick = {
                    val hasMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    if (hasMic) inVoiceCall.value = true
                    else micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                },
                containerColor = PuerhAccent,
                contentColor = Color.White,
                icon = { Icon(Icons.Filled.Call, null) },
                text = { Text("语音打给智能体") },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The error line and the progress bar sit above both tab bodies, so after a failed
            // load the previously loaded rows or counts stay visible under the message.
            errorText.value?.let { msg ->
                Text(msg, color = Color(0xFF9E352B), fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
            }
            if (loading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = PuerhAccent)
                Spacer(Modifier.height(12.dp))
            }

            when (tab.intValue) {
                0, 1 -> {
                    // 0 与 1 共用同一块行情卡。
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("云南产区实时参考价", fontSize = 17.sp, color = InkPrimary, fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Each chip writes its own weight to qty, and the chip whose weight
                            // equals qty is shown as selected.
                            listOf(10, 20, 50).forEach { k ->
                                FilterChip(
                                    selected = qty.intValue == k,
                                    onClick = { qty.intValue = k },
                                    label = { Text("${k}kg") },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Row keys must be unique in the list, because LazyColumn rejects
                        // duplicate keys. ItemRowLambda receives the qty holder itself rather than
                        // its current value, and its result is invoked at once to draw the card
                        // body.
                        items(marketRows.value, key = { it.key }) { r ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                shape = RoundedCornerShape(16.dp),
                            ) {
                                ItemRowLambda(r, qty)()
                            }
                        }
                    }
                }
                else -> {
                    Text("六大分离数据域实时规模", fontSize = 17.sp, color = InkPrimary, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    // Until a snapshot has loaded, only the heading shows. Each label-and-count
                    // pair is destructured in items below, and each pair becomes one card.
                    snapshot.value?.let { s ->
                        val list = listOf(
                            "品牌档案" to s.brands,
                            "原料行情" to s.marketPrices,
                            "商圈样本" to s.districts,
                            "商城货盘" to s.catalogItems,
                            "观点资讯" to s.editorialItems,
                            "供需线索" to s.exchangeLeads,
                        )
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(list) { (name, num) ->
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(containerColor = SageSoft),
                                    shape = RoundedCornerShape(16.dp),
                                ) {
                                    Row(
                                        Modifier.padding(14.dp).fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(name, fontSize = 14.sp, color = InkPrimary)
                                        Text("${num} 条", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = PuerhForest)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
