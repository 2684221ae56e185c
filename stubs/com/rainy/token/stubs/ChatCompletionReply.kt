// Shared by the OpenAI-compatible chat stubs (OpenCode Go, Ollama): a deterministic reply built from the request.
package com.rainy.token.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse

/**
 * `/v1/chat/completions` answer: the reply echoes the last message; prompt and completion tokens are
 * word counts. With `"stream": true` the same reply comes as one SSE chunk and `[DONE]`.
 */
fun chatCompletionReply(body: String): MockResponse {
    val request = Json.parseToJsonElement(body).jsonObject
    val model = request["model"]?.jsonPrimitive?.content.orEmpty()
    val prompt = request["messages"]?.jsonArray?.lastOrNull()?.jsonObject?.get("content")?.jsonPrimitive?.content.orEmpty()
    val reply = "echo: $prompt"
    val promptTokens = prompt.split(' ').count { it.isNotBlank() }
    val completionTokens = reply.split(' ').size
    val stream = (request["stream"] as? JsonPrimitive)?.content == "true"
    val answer = buildJsonObject {
        put("id", "chatcmpl-${prompt.hashCode().toUInt()}")
        put("model", model)
        putJsonArray("choices") {
            addJsonObject {
                put("index", 0)
                putJsonObject(if (stream) "delta" else "message") {
                    put("role", "assistant")
                    put("content", reply)
                }
            }
        }
        if (!stream) {
            putJsonObject("usage") {
                put("prompt_tokens", promptTokens)
                put("completion_tokens", completionTokens)
                put("total_tokens", promptTokens + completionTokens)
            }
        }
    }
    if (stream) {
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody("data: $answer\n\ndata: [DONE]\n\n")
    }
    return json(answer.toString())
}

/** The Bearer token of [authorization], or null. */
fun bearer(authorization: String?): String? = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
