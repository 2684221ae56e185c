package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import java.net.URLEncoder
import java.util.TimeZone
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class Sub2ApiRepository(
    private val okHttpClient: OkHttpClient,
    private val json: Json,
    private val jsonMedia: MediaType
) {
    /** 兑换面板后台兑换码（余额/订阅激活码）。 */
    suspend fun redeemPanelCode(code: String, accountId: String): Result<String> =
        withPanelAutoRefresh(accountId) { base, session, token ->
            val headers = AuthHeader("Authorization", "Bearer $token")
            val body = buildJsonObject { put("code", code.trim()) }.toString()
            // Null here means the call itself threw, for example a network error. Error HTTP
            // statuses still return a response.
            val res = post(base, "/api/v1/redeem", headers, body)
                ?: return@withPanelAutoRefresh Result.failure(RepositoryError.Unknown(IllegalStateException("兑换失败")))
            val root = runCatching { json.parseToJsonElement(res.body).jsonObject }.getOrNull()
                ?: return@withPanelAutoRefresh Result.failure(RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "兑换响应解析失败（HTTP ${res.code}）"))
            val codeNum = root.numberOr("code")
            // Only the exact strings "true" or "false" count here. Anything else is treated as
            // absent.
            val success = root["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
            val msg = root.scalar("message", "error", "reason") ?: ""
            // A request succeeds only with a 2xx status. Then a numeric "code" field, if present,
            // must equal 0. Without one, an explicit "success" boolean decides, and failing that,
            // the mere presence of "data".
            val ok = res.code in 200..299 && (
                if (codeNum != null) codeNum == 0.0 else (success ?: (root["data"] != null))
            )
            if (!ok) {
                // 已知 reason 给本地化提示，否则用后端 message；401/403 才当会话失效
                val reason = root.scalar("reason")
                val friendly = when (reason) {
                    "REDEEM_CODE_NOT_FOUND" -> "兑换码不存在，请检查是否输入正确"
                    "REDEEM_CODE_USED" -> "该兑换码已被使用"
                    "REDEEM_CODE_EXPIRED" -> "该兑换码已过期"
                    "REDEEM_CODE_DISABLED" -> "该兑换码已被禁用"
                    else -> null
                }
                // Message priority: the localized text for a known reason, then the backend
                // message, then a generic text with the HTTP status.
                val text = friendly ?: msg.ifBlank { "兑换失败（HTTP ${res.code}）" }
                val biz = RepositoryError.Unknown(IllegalStateException(text))
                // Only 401/403 mean the panel session is invalid. Every other failure keeps its
                // business message so it is not mistaken for a lost login.
                return@withPanelAutoRefresh Result.failure(when (res.code) {
                    401, 403 -> RepositoryError.InvalidCredential("Sub2API 面板登录已失效，请重新网页登录")
                    else -> biz
                })
            }
            val data = root["data"] as? JsonObject
            val value = data?.numberOr("value")
            val type = data?.scalar("type") ?: ""
            val unit = when (type) { "balance" -> " 余额"; "subscription" -> " 订阅" ; else -> "" }
            // The suffix is dropped when "data" has no numeric "value". An unknown type gives a
            // value with no unit.
            val suffix = value?.let { "（+${trimNum(it)}$unit）" } ?: ""
            Result.success("兑换成功$suffix")
        }

    /** 面板请求的自动刷新包装，在 IO 线程执行。 */
    private suspend fun <T> withPanelAutoRefresh(
        accountId: String,
        block: suspend (base: String, session: Credential.Sub2ApiCredential, token: String) -> Result<T>,
    ): Result<T> = withContext(Dispatchers.IO) {
        // post, put and delete block on execute(), so they must only run inside this IO context.
        withPanelAutoRefreshInner(accountId, block)
    }

    /**
     * A zone id such as "America/New_York" becomes "America%2FNew_York".
     */
    internal fun tzParam(): String =
        URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")

    /** JSON POST，失败返回 null。 */
    private suspend fun post(base: String, path: String, headers: AuthHeader, body: String): SubApiResponse? =
        runCatching {
            okHttpClient.newCall(
                Request.Builder().url(base + path).addHeader(headers.name, headers.value)
                    .addHeader("Content-Type", "application/json")
                    .post(body.toRequestBody(jsonMedia)).build()
            ).execute().use { SubApiResponse(it.code, it.body?.string().orEmpty()) }
        }.getOrNull()

    /** JSON PUT，失败返回 null。 */
    private suspend fun put(base: String, path: String, headers: AuthHeader, body: String): SubApiResponse? =
        runCatching {
            okHttpClient.newCall(
                Request.Builder().url(base + path).addHeader(headers.name, headers.value)
                    .addHeader("Content-Type", "application/json")
                    .put(body.toRequestBody(jsonMedia)).build()
            ).execute().use { SubApiResponse(it.code, it.body?.string().orEmpty()) }
        }.getOrNull()

    /** 裸 DELETE，失败返回 null。 */
    private suspend fun delete(base: String, path: String, headers: AuthHeader): SubApiResponse? =
        runCatching {
            okHttpClient.newCall(
                Request.Builder().url(base + path).addHeader(headers.name, headers.value).delete().build()
            ).execute().use { SubApiResponse(it.code, it.body?.string().orEmpty()) }
        }.getOrNull()
}
