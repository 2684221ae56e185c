// Stands in for the OpenAI-style chat completion endpoints of the stubbed services (Trae, WorkBuddy,
// OpenCode Go, Ollama) with a deterministic reply built from the request, streamed as SSE frames when the
// request sets "stream".
package com.rainy.token.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Replies "echo: <last message>" under the requested model; one SSE frame per word, then [DONE].
 * The plain reply carries usage: prompt and completion tokens are word counts.
 */
fun chatReply(request: RecordedRequest): MockResponse {
    val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
    val model = body["model"]?.jsonPrimitive?.contentOrNull.orEmpty()
    val prompt = body["messages"]?.jsonArray?.lastOrNull()?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull.orEmpty()
    val reply = "echo: $prompt"
    fun frame(kind: String, content: String): JsonObject = buildJsonObject {
        put("id", "chatcmpl-stub")
        put("object", kind)
        put("model", model)
        putJsonArray("choices") {
            addJsonObject {
                put("index", 0)
                putJsonObject(if (kind == "chat.completion") "message" else "delta") {
                    put("role", "assistant")
                    put("content", content)
                }
            }
        }
        if (kind == "chat.completion") {
            val promptTokens = prompt.split(" ").count { it.isNotBlank() }
            val completionTokens = reply.split(" ").size
            putJsonObject("usage") {
                put("prompt_tokens", promptTokens)
                put("completion_tokens", completionTokens)
                put("total_tokens", promptTokens + completionTokens)
            }
        }
    }
    if (body["stream"]?.jsonPrimitive?.booleanOrNull != true) return json(frame("chat.completion", reply).toString())
    val words = reply.split(" ")
    val sse = words.mapIndexed { i, w -> "data: ${frame("chat.completion.chunk", if (i == 0) w else " $w")}\n\n" }
        .joinToString("") + "data: [DONE]\n\n"
    return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse)
}

/** The Bearer token of an Authorization header, or null. */
fun bearer(authorization: String?): String? = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
