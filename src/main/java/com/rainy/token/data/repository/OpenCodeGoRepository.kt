package com.rainy.token.data.repository

import com.rainy.token.domain.model.TriggerSummary
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun parseChatResponse(responseBody: String, model: String): TriggerSummary {
    val jsonParser: Json =
        Json {
            ignoreUnknownKeys = true
        }
    return try {
        // Safe casts turn a missing or wrongly typed field into null, not an error; only text that
        // is not valid JSON reaches the catch.
        val root: JsonObject? = jsonParser.parseToJsonElement(responseBody) as? JsonObject
        // Only the first choice is read; an empty array leaves the reply null.
        val firstChoice: JsonObject? = (root?.get("choices") as? JsonArray)?.firstOrNull() as? JsonObject
        val replyContent: String? = ((firstChoice?.get("message") as? JsonObject)?.get("content") as? JsonPrimitive)?.contentOrNull
        // Token counts stay as text, so 12 becomes "12".
        val usage: JsonObject? = root?.get("usage") as? JsonObject
        TriggerSummary(
            model = model,
            replyContent = replyContent,
            promptTokens = (usage?.get("prompt_tokens") as? JsonPrimitive)?.contentOrNull,
            completionTokens = (usage?.get("completion_tokens") as? JsonPrimitive)?.contentOrNull,
            totalTokens = (usage?.get("total_tokens") as? JsonPrimitive)?.contentOrNull,
        )
    } catch (_: Exception) {
        TriggerSummary(model = model, replyContent = null, isError = true)
    }
}
