/*
 * Queries the ChatGPT backend for a Codex account's rate-limit usage and sends a minimal streamed
 * request as a trigger test. Both calls first load the stored Codex credential and fail with
 * InvalidCredential when it is missing or of another kind. They then add the same bearer token and
 * account-id headers through authorized. fetchBalance turns the usage JSON into a ServiceBalance
 * of remaining percent and caches it only on success. trigger hands the raw event-stream text to
 * the top-level parseSseResponse, which folds its data lines into a TriggerSummary.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Codex（ChatGPT 账户）的用量限额与触发测试，走 chatgpt.com 的 backend-api，凭证为 auth.json 的 access token 与 account id。
 */
@Singleton
class CodexRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache,
) {
    /**
     * A lenient parser, so extra fields in the usage response do not break parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * `GET /backend-api/wham/usage` → `rate_limit.primary_window`（5h）与 `secondary_window`（weekly），
     * 各含 `used_percent`、`reset_at`（秒）。余额为 5h 窗口的剩余百分比；extras：`window:<窗口>` 已用百分比、
     * `reset:<窗口>` 重置时间（毫秒）、`plan`。
     */
    suspend fun fetchBalance(): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        // The as? cast covers both a missing credential and one stored with a different credential
        // type.
        val credential = credentialRepository.get(ServiceType.CODEX) as? Credential.CodexCredential
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        // mapCatching turns parse exceptions, such as the ParseError thrown below, into a failed
        // Result, and onSuccess means the cache is written only for a balance that parsed.
        okHttpClient.fetchText(authorized(credential, "$BASE_URL/wham/usage").build()) { RepositoryError.SessionExpired() }
            .mapCatching { parseUsage(it) }
            .onSuccess { balanceCache.put(ServiceType.CODEX, it) }
    }

    /** 触发测试：向 Responses 接口流式发一条最短消息，SSE 文本经 [parseSseResponse] 解析。 */
    suspend fun trigger(): Result<TriggerSummary> = withContext(Dispatchers.IO) {
        val credential = credentialRepository.get(ServiceType.CODEX) as? Credential.CodexCredential
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        // A minimal Responses request: one user message "hi", with streaming on and store set to
        // false.
        val body = buildJsonObject {
            put("model", TRIGGER_MODEL)
            put("instructions", "Reply briefly.")
            putJsonArray("input") {
                addJsonObject {
                    put("type", "message")
                    put("role", "user")
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", "input_text")
                            put("text", "hi")
                        }
                    }
                }
            }
            put("stream", true)
            put("store", false)
        }.toString()
        // Accept asks for an event stream to match stream true in the body.
        val request = authorized(credential, "$BASE_URL/codex/responses")
            .header("Accept", "text/event-stream")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // parseSseResponse skips lines it cannot parse, so malformed events do not turn the Result
        // into a failure.
        okHttpClient.fetchText(request) { RepositoryError.SessionExpired() }
            .map { parseSseResponse(it, TRIGGER_MODEL) }
    }

    private fun authorized(credential: Credential.CodexCredential, url: String): Request.Builder =
        Request.Builder().url(url)
            .header("Authorization", "Bearer ${credential.accessToken}")
            .header("ChatGPT-Account-Id", credential.accountId)

    private fun parseUsage(text: String): ServiceBalance {
        val root = json.parseObject(text, "codex")
        val rateLimit = root["rate_limit"] as? JsonObject
        // Order matters because the first window present becomes primary, so if primary_window is
        // absent, the weekly window drives the balance.
        val windows = listOf("5h" to "primary_window", "weekly" to "secondary_window")
            .mapNotNull { (name, key) -> (rateLimit?.get(key) as? JsonObject)?.let { name to it } }
        // When neither window is present, the response is rejected with NO_WINDOWS.
        val primary = windows.firstOrNull()?.second
            ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.NO_WINDOWS, "codex 无限额窗口")
        val extras = buildMap {
            windows.forEach { (name, w) ->
                w.stringAt("used_percent")?.let { put("window:$name", it) }
                // reset_at is in seconds; for example, 1234.5 becomes "1234500" milliseconds,
                // truncated toward zero.
                w.doubleAt("reset_at")?.let { put("reset:$name", (it * 1000).toLong().toString()) }
            }
            root.stringAt("plan_type")?.let { put("plan", it) }
        }
        // A missing used_percent counts as 0, which gives a full 100%; for example, used 37.5
        // gives amount 62.5 and totalSpent 37.5 out of a totalQuota of 100.
        val used = primary.doubleAt("used_percent") ?: 0.0
        // isValid is false only when limit_reached reads as "true"; a missing rate_limit leaves it
        // true.
        return ServiceBalance(
            serviceType = ServiceType.CODEX,
            amount = 100.0 - used,
            unit = "%",
            isValid = rateLimit?.stringAt("limit_reached") != "true",
            totalSpent = used,
            totalQuota = 100.0,
            extras = extras,
        )
    }

    companion object {
        private const val BASE_URL = "https://chatgpt.com/backend-api"
        internal const val TRIGGER_MODEL = "gpt-5-codex"
    }
}

/** Parse SSE streaming response from Codex API. */
fun parseSseResponse(sseText: String, model: String): TriggerSummary {
    // A local lenient parser applied to each event line on its own.
    val sseJson = Json { ignoreUnknownKeys = true }
    val outputText = StringBuilder()
    var inputTokens: String? = null
    var outputTokens: String? = null
    var responseId: String? = null

    // Each line is handled independently: only lines starting with "data: " carry JSON, and the
    // "[DONE]" sentinel is skipped.
    for (line in sseText.lines()) {
        if (!line.startsWith("data: ")) continue
        val jsonStr = line.removePrefix("data: ").trim()
        if (jsonStr == "[DONE]") continue

        // Malformed JSON or an unexpected shape on one line is swallowed, so the remaining events
        // are still read.
        try {
            val event = sseJson.parseToJsonElement(jsonStr) as? JsonObject ?: continue
            // toString on a string primitive includes its quotes, which trim removes; for example,
            // "\"response.completed\"" becomes response.completed.
            val type = event["type"]?.toString()?.trim('"')
            // Only output_text.done and completed events matter, and each later output_text.done
            // replaces the earlier text, so the last one wins.
            when (type) {
                "response.output_text.done" -> {
                    (event["text"] as? JsonPrimitive)?.contentOrNull?.let { outputText.clear(); outputText.append(it) }
                }
                "response.completed" -> {
                    val resp = event["response"] as? JsonObject
                    // Each completed event overwrites the id and token counts, with null when a
                    // field is absent; the counts are kept as strings.
                    responseId = (resp?.get("id") as? JsonPrimitive)?.contentOrNull
                    // Extract token usage if available
                    val usage = resp?.get("usage") as? JsonObject
                    inputTokens = (usage?.get("input_tokens") as? JsonPrimitive)?.contentOrNull
                    outputTokens = (usage?.get("output_tokens") as? JsonPrimitive)?.contentOrNull
                }
            }
        } catch (_: Exception) {}
    }

    // When no matching events arrive, the summary has empty text and a null id and null token
    // counts.
    return TriggerSummary(model, outputText.toString(),
        inputTokens, outputTokens, responseId = responseId)
}
