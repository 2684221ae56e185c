/*
 * Shared helpers for the repositories' HTTP and JSON work. fetchText runs a request and maps the
 * status code to a Result. parseObject and parseUsageRecords turn body text into JSON structures,
 * and stringAt and doubleAt read scalar fields leniently. parseObject is the common first step, so
 * blank or non-object bodies fail the same way for every service that uses it. chatProbeBody
 * builds a fixed minimal chat request body for a given model.
 */
package com.rainy.token.data.repository

import com.rainy.token.data.local.UsageRecordEntity
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 执行 [request]，2xx 时返回响应体文本；否则映射为 [RepositoryError]：
 * 401/403 → [authError]，429 → RateLimited（取 Retry-After 秒数），其余 → ServerError，IO 异常 → Network。
 */
internal fun OkHttpClient.fetchText(request: Request, authError: () -> RepositoryError): Result<String> = try {
    // use closes the response on every branch. The body is read before the status check, so error
    // responses are consumed too.
    newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        when (resp.code) {
            in 200..299 -> Result.success(text)
            401, 403 -> Result.failure(authError())
            // A Retry-After that is absent or not a whole number of seconds, such as an HTTP date,
            // gives null.
            429 -> Result.failure(RepositoryError.RateLimited(resp.header("Retry-After")?.toLongOrNull()))
            else -> Result.failure(RepositoryError.ServerError(resp.code))
        }
    }
} catch (e: IOException) {
    // Only IOException is caught here; any other exception from the call propagates to the caller.
    Result.failure(RepositoryError.Network(e))
}

/** 把响应体解析为 JSON 对象；空体或非对象抛出对应的 [RepositoryError.ParseError]。 */
internal fun Json.parseObject(text: String, service: String): JsonObject {
    if (text.isBlank()) throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.EMPTY_BODY, "$service 响应为空")
    // Malformed JSON throws inside runCatching, and a valid array or primitive fails the cast;
    // both end as NOT_JSON_OBJECT.
    return runCatching { parseToJsonElement(text) as? JsonObject }.getOrNull()
        ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.NOT_JSON_OBJECT, "$service 响应不是 JSON 对象")
}

/** `{"records":[…]}` → 用量记录（字段同 [UsageRecordEntity]）；没有 records 数组时抛出 ParseError。 */
internal fun Json.parseUsageRecords(text: String, service: String): List<UsageRecordEntity> {
    val records = parseObject(text, service)["records"] as? JsonArray
        ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "$service 无用量记录")
    // Each record is decoded with UsageRecordEntity's serializer, so a record that doesn't fit it
    // throws from here rather than becoming a ParseError.
    return decodeFromJsonElement(ListSerializer(UsageRecordEntity.serializer()), records)
}

/** 字段的文本值（数字也按原文返回）；缺失、null 或非标量时为 null。 */
internal fun JsonObject.stringAt(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** 字段的数值（数字或数字字符串）；不能解析时为 null。 */
internal fun JsonObject.doubleAt(key: String): Double? = stringAt(key)?.toDoubleOrNull()

/** 触发测试用的最短对话请求体（OpenAI 兼容 `/v1/chat/completions`，非流式）。 */
internal fun chatProbeBody(model: String): String = buildJsonObject {
    put("model", model)
    putJsonArray("messages") {
        addJsonObject {
            put("role", "user")
            put("content", "hi")
        }
    }
    put("max_tokens", 16)
    put("stream", false)
}.toString()
