package com.rainy.token.data.repository

import com.rainy.token.domain.model.TriggerSummary
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Parse SSE streaming response from Codex API. */
fun parseSseResponse(sseText: String, model: String): TriggerSummary {
    val sseJson = Json { ignoreUnknownKeys = true }
    var outputText = StringBuilder()
    var inputTokens: String? = null
    var outputTokens: String? = null
    var responseId: String? = null

    for (line in sseText.lines()) {
        // Only "data: " lines are read. "event:" and other lines are skipped.
        if (!line.startsWith("data: ")) continue
        val jsonStr = line.removePrefix("data: ").trim()
        if (jsonStr == "[DONE]") continue

        try {
            val event = sseJson.parseToJsonElement(jsonStr) as? JsonObject ?: continue
            // toString() on a JSON string keeps its quotes, which are trimmed before matching.
            val type = event["type"]?.toString()?.trim('"')
            when (type) {
                "response.output_text.done" -> {
                    (event["text"] as? JsonPrimitive)?.contentOrNull?.let { outputText.clear(); outputText.append(it) }
                }
                "response.completed" -> {
                    val resp = event["response"] as? JsonObject
                    responseId = (resp?.get("id") as? JsonPrimitive)?.contentOrNull
                    // Extract token usage if available
                    val usage = resp?.get("usage") as? JsonObject
                    // Token counts stay as strings and are null when usage is absent.
                    inputTokens = (usage?.get("input_tokens") as? JsonPrimitive)?.contentOrNull
                    outputTokens = (usage?.get("output_tokens") as? JsonPrimitive)?.contentOrNull
                }
            }
        } catch (_: Exception) {}
    }

    return TriggerSummary(model, outputText.toString(),
        inputTokens, outputTokens, responseId = responseId)
}
