package com.rainy.token.data.repository

import com.rainy.token.domain.model.TriggerSummary
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 解析 OpenAI-Compatible `/v1/chat/completions` 响应体。
 *
 * 成功时填充 [TriggerSummary.choices] + [TriggerSummary.tokensPrompt] +
 * [TriggerSummary.tokensCompletion] + [TriggerSummary.tokensTotal]；
 * 解析抛出异常（如非法 JSON）时设置 [TriggerSummary.parseError]=true。
 *
 * 用法说明：[ignoreUnknownKeys] 容忍未知字段；
 * 各字段缺失时均返回 null，不抛异常。
 */
fun parseOllamaChatResponse(responseBody: String, model: String): TriggerSummary {
    val json = Json { ignoreUnknownKeys = true }
    return try {
        // Valid JSON that is not an object gives all-null fields, not parseError; only a thrown
        // parse exception sets that flag.
        val root = json.parseToJsonElement(responseBody) as? JsonObject
        val choices = root?.get("choices") as? JsonArray
        // Only the first choice is read, and an empty choices array gives null content.
        val first = choices?.firstOrNull() as? JsonObject
        val message = first?.get("message") as? JsonObject
        val content = (message?.get("content") as? JsonPrimitive)?.contentOrNull
        val usage = root?.get("usage") as? JsonObject
        // Token counts keep the primitive's text, so 12 becomes "12", and a JSON null gives null.
        TriggerSummary(
            model = model,
            choices = content,
            tokensPrompt = (usage?.get("prompt_tokens") as? JsonPrimitive)?.contentOrNull,
            tokensCompletion = (usage?.get("completion_tokens") as? JsonPrimitive)?.contentOrNull,
            tokensTotal = (usage?.get("total_tokens") as? JsonPrimitive)?.contentOrNull
        )
    } catch (_: Exception) {
        TriggerSummary(model = model, choices = null, parseError = true)
    }
}
