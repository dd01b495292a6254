/*
 * Wraps the server's HTTP endpoints: two GET fetches, for market prices and domain counts, and a
 * generic JSON POST. All of them go through call, which runs the blocking OkHttp request on the IO
 * dispatcher and turns non-2xx replies into IOException. The shared Json instance and OkHttpClient
 * are also used outside this object, so their settings apply to login replies and to voice
 * WebSockets alike.
 */
package cn.dalranex.yuanye.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * 元叶服务端的 HTTP 接口。登录框与语音通话也用这里的地址、客户端和 JSON 配置。
 */
object YuanyeApi {
    /** 服务端地址：JVM 属性 yuanye.api，缺省为本机 8787 端口。 */
    var baseUrl: String = System.getProperty("yuanye.api") ?: "http://127.0.0.1:8787"
    /**
     * Unknown keys are skipped, so extra fields in a reply do not break decoding.
     */
    val json = Json { ignoreUnknownKeys = true }
    val http = OkHttpClient()

    suspend fun fetchMarketPrices(district: String, limit: Int): List<MarketPriceRow> {
        // The URL builder percent-encodes query values, so a Chinese district name goes out
        // encoded.
        val url = "$baseUrl/api/facts/market_prices".toHttpUrl().newBuilder()
            .addQueryParameter("district", district)
            .addQueryParameter("limit", limit.toString())
            .build()
        return json.decodeFromString<MarketFactsResponse>(call(Request.Builder().url(url).build())).prices
    }

    suspend fun fetchSnapshot(): LightCounts =
        json.decodeFromString(call(Request.Builder().url("$baseUrl/api/facts/counts").build()))

    /** POST 一个 JSON 对象，返回应答正文。 */
    suspend fun post(path: String, body: Map<String, String>): String =
        call(
            Request.Builder().url(baseUrl + path)
                .post(json.encodeToString(body).toRequestBody("application/json".toMediaType()))
                .build()
        )

    /**
     * Runs off the main thread. A non-2xx answer throws with its {"error": "..."} text, or with the
     * HTTP status when the body carries none.
     */
    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
        // use closes the response even when the status check below throws.
        http.newCall(request).execute().use { resp ->
            val text = resp.body!!.string()
            if (!resp.isSuccessful) {
                // If the body is not JSON or has no error field, this yields null and the status
                // is used instead: a bare 503 throws "HTTP 503".
                val error = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }
                throw IOException(error.getOrNull() ?: "HTTP ${resp.code}")
            }
            text
        }
    }
}
