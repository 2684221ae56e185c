// Stands in for the ChatGPT backend Codex uses (chatgpt.com/backend-api): the usage limits
// (/wham/usage) and the streamed Responses endpoint (/codex/responses), both with the access token.
package com.rainy.token.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CodexStub : StubService {
    /** Used percent of the 5h and weekly windows, and the reset time (epoch seconds) of both. */
    data class Limits(val primaryUsed: Double, val weeklyUsed: Double, val resetAt: Long = 0)

    /** Access token → its account's limits; other tokens get 401. */
    val accounts = ConcurrentHashMap<String, Limits>()

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (host != "chatgpt.com") return null
        val limits = accounts[bearer(request.getHeader("Authorization"))]
        return when (request.path) {
            "/backend-api/wham/usage" -> limits?.let {
                json(
                    """{"plan_type":"plus","rate_limit":{"allowed":true,"limit_reached":${it.primaryUsed >= 100},""" +
                        """"primary_window":{"used_percent":${it.primaryUsed},"limit_window_seconds":18000,"reset_at":${it.resetAt}},""" +
                        """"secondary_window":{"used_percent":${it.weeklyUsed},"limit_window_seconds":604800,"reset_at":${it.resetAt}}}}""",
                )
            }
            "/backend-api/codex/responses" -> limits?.let { responses(request.body.readUtf8()) }
            else -> return null
        } ?: json("""{"detail":"Could not parse your authentication token."}""", 401)
    }

    /** SSE of a Responses stream whose text echoes the last input text. */
    private fun responses(body: String): MockResponse {
        val request = Json.parseToJsonElement(body).jsonObject
        val model = request["model"]?.jsonPrimitive?.content.orEmpty()
        val text = request["input"]?.jsonArray?.lastOrNull()?.jsonObject?.get("content")?.jsonArray
            ?.lastOrNull()?.jsonObject?.get("text")?.jsonPrimitive?.content.orEmpty()
        val reply = Json.encodeToString(JsonPrimitive("echo: $text"))
        val events = listOf(
            "response.created" to """{"type":"response.created","response":{"id":"resp_1","model":"$model"}}""",
            "response.output_text.delta" to """{"type":"response.output_text.delta","delta":$reply}""",
            "response.output_text.done" to """{"type":"response.output_text.done","text":$reply}""",
            "response.completed" to """{"type":"response.completed","response":{"id":"resp_1","model":"$model",""" +
                """"usage":{"input_tokens":${text.split(' ').size},"output_tokens":${text.split(' ').size + 1}}}}""",
        )
        return MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody(events.joinToString("") { (event, data) -> "event: $event\ndata: $data\n\n" })
    }
}
