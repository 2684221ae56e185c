/*
 * Reads Ollama Cloud account usage with a stored session cookie and turns it into a percentage
 * balance, and sends a one-message chat request with a stored API key as a trigger test. Both
 * calls read the same OLLAMA credential and run on the IO dispatcher. Only a usage fetch that
 * parses successfully is written to the balance cache. The trigger result never fails on a bad
 * body, because the top-level parser turns any exception into an error summary.
 */
package com.rainy.token.data.repository

import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.model.TriggerSummary
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Ollama Cloud（ollama.com）。用量来自网页登录的 WorkOS 会话（`wos-session` Cookie）；
 * 触发测试用凭证里的 API Key 调 OpenAI 兼容的 `/v1/chat/completions`。
 */
@Singleton
class OllamaRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * `GET /api/account/usage` → `{"plan":"pro","session":{"used_percent":12.5,"reset_at":<ms>},"weekly":{…}}`。
     * 余额为会话窗口的剩余百分比；extras：`window:<窗口>` 已用百分比、`reset:<窗口>` 重置时间、`plan`。
     */
    suspend fun fetchBalance(): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        // A missing credential, one that is not a session credential, or a blank cookie returns
        // InvalidCredential before any request is built.
        val cookie = (credentialRepository.get(ServiceType.OLLAMA) as? Credential.SessionCredential)?.ollamaCookie
            ?.takeIf { it.isNotBlank() }
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        val request = Request.Builder()
            .url("$BASE_URL/api/account/usage")
            .header("Cookie", "wos-session=$cookie")
            .header("Accept", "application/json")
            .build()
        // mapCatching turns a ParseError thrown in parseUsage into a failed Result, so the cache
        // is only updated when the fetch and the parse both succeed.
        okHttpClient.fetchText(request) { RepositoryError.SessionExpired() }
            .mapCatching { parseUsage(it) }
            .onSuccess { balanceCache.put(ServiceType.OLLAMA, it) }
    }

    /** 触发测试：用 API Key 发一条最短对话，响应经 [parseOllamaChatResponse] 解析。 */
    suspend fun trigger(): Result<TriggerSummary> = withContext(Dispatchers.IO) {
        val apiKey = (credentialRepository.get(ServiceType.OLLAMA) as? Credential.SessionCredential)?.apiKey
            ?.takeIf { it.isNotBlank() }
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        val request = Request.Builder()
            .url("$BASE_URL/v1/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(chatProbeBody(TRIGGER_MODEL).toRequestBody("application/json".toMediaType()))
            .build()
        // Plain map is enough here because parseOllamaChatResponse catches its own exceptions and
        // always returns a summary.
        okHttpClient.fetchText(request) { RepositoryError.InvalidCredential() }
            .map { parseOllamaChatResponse(it, TRIGGER_MODEL) }
    }

    private fun parseUsage(text: String): ServiceBalance {
        val root = json.parseObject(text, "ollama")
        // The order matters: session comes first, so firstOrNull picks it when present, and if
        // only weekly exists then weekly becomes the window the balance is taken from.
        val windows = listOf("session", "weekly").mapNotNull { name -> (root[name] as? JsonObject)?.let { name to it } }
        val session = windows.firstOrNull()?.second
            ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.NO_WINDOWS, "ollama 无用量窗口")
        val extras = buildMap {
            windows.forEach { (name, w) ->
                w.stringAt("used_percent")?.let { put("window:$name", it) }
                w.stringAt("reset_at")?.let { put("reset:$name", it) }
            }
            root.stringAt("plan")?.let { put("plan", it) }
        }
        // If used_percent is missing it counts as 0, which gives a full 100 balance. For example,
        // 12.5 gives an amount of 87.5 and a totalSpent of 12.5.
        val used = session.doubleAt("used_percent") ?: 0.0
        // isValid looks at every window, not just the chosen one. For example, session at 40 and
        // weekly at 100 still show an amount of 60 but are marked invalid.
        return ServiceBalance(
            serviceType = ServiceType.OLLAMA,
            amount = 100.0 - used,
            unit = "%",
            isValid = windows.none { (_, w) -> (w.doubleAt("used_percent") ?: 0.0) >= 100.0 },
            totalSpent = used,
            totalQuota = 100.0,
            extras = extras,
        )
    }

    companion object {
        private const val BASE_URL = "https://ollama.com"
        /**
         * The same model string goes into the request body and into the returned summary.
         */
        internal const val TRIGGER_MODEL = "gpt-oss:20b"
    }
}

/**
 * 解析 OpenAI-Compatible `/v1/chat/completions` 响应体。
 *
 * 成功时填充 [TriggerSummary.replyContent] + [TriggerSummary.promptTokens] +
 * [TriggerSummary.completionTokens] + [TriggerSummary.totalTokens]；
 * 解析抛出异常（如非法 JSON）时设置 [TriggerSummary.isError]=true。
 *
 * 用法说明：[ignoreUnknownKeys] 容忍未知字段；
 * 各字段缺失时均返回 null，不抛异常。
 */
fun parseOllamaChatResponse(responseBody: String, model: String): TriggerSummary {
    val json = Json { ignoreUnknownKeys = true }
    return try {
        // Valid JSON that is not an object gives all-null fields, not isError; only a thrown
        // parse exception sets that flag.
        val root = json.parseToJsonElement(responseBody) as? JsonObject
        val choices = root?.get("choices") as? JsonArray
        // Only the first choice is read, so an empty or missing choices array gives null
        // replyContent without an error.
        val first = choices?.firstOrNull() as? JsonObject
        val message = first?.get("message") as? JsonObject
        val content = (message?.get("content") as? JsonPrimitive)?.contentOrNull
        // Token counts are kept as primitive content strings, so a number 12 becomes "12", and a
        // JSON null or a missing usage object gives null.
        val usage = root?.get("usage") as? JsonObject
        TriggerSummary(
            model = model,
            replyContent = content,
            promptTokens = (usage?.get("prompt_tokens") as? JsonPrimitive)?.contentOrNull,
            completionTokens = (usage?.get("completion_tokens") as? JsonPrimitive)?.contentOrNull,
            totalTokens = (usage?.get("total_tokens") as? JsonPrimitive)?.contentOrNull
        )
    } catch (_: Exception) {
        // Any parse exception yields a summary with only the model and the error flag, and no
        // reply or token counts.
        TriggerSummary(model = model, replyContent = null, isError = true)
    }
}
