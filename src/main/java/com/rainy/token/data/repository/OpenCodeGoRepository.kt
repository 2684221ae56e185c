/*
 * Wraps an OpenCode Go workspace over HTTP and turns its JSON into domain objects. Each call first
 * reads the stored session credential, then runs an OkHttp request on the IO dispatcher.
 * fetchBalance turns the usage windows into a ServiceBalance and caches it. fetchUsageRecords and
 * fetchModelWindow fetch per-record and per-model breakdowns. trigger posts a one-off chat with
 * the API key and hands the reply to the top-level parseChatResponse. Failures come back as a
 * Result failure carrying a RepositoryError, except fetchModelWindow, which returns null.
 */
package com.rainy.token.data.repository

import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.debug.DebugLog
import com.rainy.token.data.local.UsageRecordEntity
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.model.TriggerSummary
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 一个用量窗口（5h / weekly / monthly）内按模型分解的用量。 */
data class WindowModelUsage(val models: List<ModelUsageRow>)

/**
 * OpenCode Go 订阅（opencode.ai 工作区）。会话凭证为网页登录得到的 `auth` Cookie 与 workspace ID；
 * 触发测试用凭证里的 Go API Key 调 OpenAI 兼容的对话接口。
 */
@Singleton
class OpenCodeGoRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache,
) {
    /**
     * Unknown server fields are ignored, so extra keys in a response do not break parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * `GET /api/workspace/<id>/go/usage` → `{"windows":[{"window":"5h","used":1.2,"limit":12.0,"reset_at":<ms>},…]}`。
     * 余额为月度窗口的剩余额度（USD）；各窗口写入 extras：`window:<窗口>` 已用、`limit:<窗口>` 上限、`reset:<窗口>` 重置时间。
     */
    suspend fun fetchBalance(): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        // A missing credential, or one that is not a SessionCredential, becomes null, and blank
        // fields count as missing. Either case fails with InvalidCredential before any request is
        // sent.
        val credential = credentialRepository.get(ServiceType.OPENCODE_GO) as? Credential.SessionCredential
        val workspaceId = credential?.workspaceId?.takeIf { it.isNotBlank() }
        val authCookie = credential?.authCookie?.takeIf { it.isNotBlank() }
        if (workspaceId == null || authCookie == null) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }
        // The lambda builds the SessionExpired error handed to fetchText. Because the cache write
        // sits in onSuccess after mapCatching, a parse error becomes a failure and leaves the
        // cache untouched.
        okHttpClient.fetchText(sessionRequest("$BASE_URL/api/workspace/$workspaceId/go/usage", authCookie)) {
            RepositoryError.SessionExpired()
        }
            .mapCatching { parseBalance(it) }
            .onSuccess { balanceCache.put(ServiceType.OPENCODE_GO, it) }
    }

    /**
     * `GET /api/workspace/<id>/go/usage/records?since=<ms>` → `{"records":[…]}`：创建时间不早于 [since] 的用量记录，
     * 字段同 [UsageRecordEntity]（cost 按 1e8 缩放）。
     */
    suspend fun fetchUsageRecords(workspaceId: String, since: Long): Result<List<UsageRecordEntity>> = withContext(Dispatchers.IO) {
        // Unlike fetchBalance, the workspace ID comes from the caller, and only the cookie is
        // taken from the stored credential.
        val authCookie = (credentialRepository.get(ServiceType.OPENCODE_GO) as? Credential.SessionCredential)?.authCookie
            ?.takeIf { it.isNotBlank() }
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        okHttpClient.fetchText(sessionRequest("$BASE_URL/api/workspace/$workspaceId/go/usage/records?since=$since", authCookie)) {
            RepositoryError.SessionExpired()
        }
            .mapCatching { json.parseUsageRecords(it, "opencode go") }
    }

    /** 读取一个窗口的按模型用量原文；非 2xx 时为 null，IO 异常抛给 [fetchModelWindow] 记录。 */
    internal suspend fun requestModelWindow(workspaceId: String, authCookie: String, window: String): String? =
        withContext(Dispatchers.IO) {
            val request = sessionRequest("$BASE_URL/api/workspace/$workspaceId/go/usage/models?window=$window", authCookie)
            // use closes the response, and the body is read only for 2xx replies. IO exceptions
            // from execute propagate to the caller.
            okHttpClient.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }

    /**
     * 获取指定窗口的模型级用量分解。
     * 请求无结果或出现异常时返回 null（异常会记录日志）。
     */
    suspend fun fetchModelWindow(
        workspaceId: String,
        authCookie: String,
        window: String
    ): WindowModelUsage? {
        return try {
            // A non-2xx reply returns null without a log entry. Parse or IO exceptions are caught
            // below, logged, and also turned into null.
            val raw = requestModelWindow(workspaceId, authCookie, window) ?: return null
            OpenCodeGoRepository.parseModelRows(raw)
        } catch (e: Exception) {
            DebugLog.e("OCGO", "fetchModelWindows($window) 异常: ${e.message}")
            null
        }
    }

    /** 触发测试：用 Go API Key 发一条最短对话，响应经 [parseChatResponse] 解析。 */
    suspend fun trigger(): Result<TriggerSummary> = withContext(Dispatchers.IO) {
        // The trigger needs only the API key, so it works without a cookie or workspace ID.
        val apiKey = (credentialRepository.get(ServiceType.OPENCODE_GO) as? Credential.SessionCredential)?.apiKey
            ?.takeIf { it.isNotBlank() }
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        val request = Request.Builder()
            .url("$BASE_URL/zen/go/v1/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(chatProbeBody(TRIGGER_MODEL).toRequestBody("application/json".toMediaType()))
            .build()
        // Here the error lambda yields InvalidCredential rather than SessionExpired. Plain map is
        // enough because parseChatResponse catches its own exceptions.
        okHttpClient.fetchText(request) { RepositoryError.InvalidCredential() }
            .map { parseChatResponse(it, TRIGGER_MODEL) }
    }

    /**
     * The session is sent as a cookie named auth, and JSON is requested explicitly.
     */
    private fun sessionRequest(url: String, authCookie: String): Request =
        Request.Builder().url(url).header("Cookie", "auth=$authCookie").header("Accept", "application/json").build()

    private fun parseBalance(text: String): ServiceBalance {
        // Entries that are not objects, or that have no window name, are dropped. If none remain,
        // ParseError NO_WINDOWS is thrown, which mapCatching turns into a failure.
        val windows = (json.parseObject(text, "opencode go")["windows"] as? JsonArray)
            ?.filterIsInstance<JsonObject>()?.filter { it.stringAt("window") != null }
            ?.takeIf { it.isNotEmpty() }
            ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.NO_WINDOWS, "opencode go 无用量窗口")
        // Each window adds up to three keys. If a window name repeats, the later entry overwrites
        // the earlier one.
        val extras = buildMap {
            windows.forEach { w ->
                val name = w.stringAt("window")
                w.stringAt("used")?.let { put("window:$name", it) }
                w.stringAt("limit")?.let { put("limit:$name", it) }
                w.stringAt("reset_at")?.let { put("reset:$name", it) }
            }
        }
        // The monthly window is preferred; otherwise the last window is used. For example, with
        // only 5h and weekly, weekly is taken.
        val monthly = windows.firstOrNull { it.stringAt("window") == "monthly" } ?: windows.last()
        val used = monthly.doubleAt("used") ?: 0.0
        val limit = monthly.doubleAt("limit") ?: 0.0
        // Missing used or limit values count as 0. For example, used 3.5 and limit 12 gives an
        // amount of 8.5; if used exceeds limit, the amount goes negative. In the validity check, a
        // window with no limit is compared against MAX_VALUE, so it never counts as exhausted.
        return ServiceBalance(
            serviceType = ServiceType.OPENCODE_GO,
            amount = limit - used,
            unit = "USD",
            // 任一窗口用尽即暂不可用
            isValid = windows.none { (it.doubleAt("used") ?: 0.0) >= (it.doubleAt("limit") ?: Double.MAX_VALUE) },
            totalSpent = used,
            totalQuota = limit,
            extras = extras,
        )
    }

    companion object {
        private const val BASE_URL = "https://opencode.ai"
        /**
         * The same model name goes into the request body and into the returned summary.
         */
        internal const val TRIGGER_MODEL = "glm-4.7"
        /**
         * The companion has its own parser, so parseModelRows works without a repository instance.
         */
        private val rowsJson = Json { ignoreUnknownKeys = true }

        /** `{"window":"5h","models":[{"model":…,"cost":…},…]}` → [WindowModelUsage]；无 models 数组时为 null。 */
        fun parseModelRows(raw: String): WindowModelUsage? {
            // If the root is not an object or models is not an array, the result is null. Rows
            // that do not match ModelUsageRow make decoding throw, which fetchModelWindow catches.
            val models = (rowsJson.parseToJsonElement(raw) as? JsonObject)?.get("models") as? JsonArray ?: return null
            return WindowModelUsage(rowsJson.decodeFromJsonElement(ListSerializer(ModelUsageRow.serializer()), models))
        }
    }
}

/**
 * Reads the first choice's message content and the usage token counts as raw strings. Any absent
 * piece stays null, and a root that is not an object yields an all-null summary rather than an
 * error.
 */
fun parseChatResponse(responseBody: String, model: String): TriggerSummary {
    val jsonParser: Json =
        Json {
            ignoreUnknownKeys = true
        }
    return try {
        val root: JsonObject? = jsonParser.parseToJsonElement(responseBody) as? JsonObject
        val firstChoice: JsonObject? = (root?.get("choices") as? JsonArray)?.firstOrNull() as? JsonObject
        val replyContent: String? = ((firstChoice?.get("message") as? JsonObject)?.get("content") as? JsonPrimitive)?.contentOrNull
        val usage: JsonObject? = root?.get("usage") as? JsonObject
        TriggerSummary(
            model = model,
            replyContent = replyContent,
            promptTokens = (usage?.get("prompt_tokens") as? JsonPrimitive)?.contentOrNull,
            completionTokens = (usage?.get("completion_tokens") as? JsonPrimitive)?.contentOrNull,
            totalTokens = (usage?.get("total_tokens") as? JsonPrimitive)?.contentOrNull,
        )
    } catch (_: Exception) {
        // Only a parse exception lands here, producing an error summary that still names the
        // model.
        TriggerSummary(model = model, replyContent = null, isError = true)
    }
}
