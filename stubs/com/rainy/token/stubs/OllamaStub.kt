// Stands in for Ollama Cloud on ollama.com: the account usage (WorkOS session cookie) and the
// OpenAI-compatible /v1/chat/completions (API key).
package com.rainy.token.stubs

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class OllamaStub : StubService {
    /** Session cookie → (session, weekly) used percent. */
    val usage = ConcurrentHashMap<String, Pair<Double, Double>>()

    /** API keys accepted by the chat endpoint. */
    val apiKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (host != "ollama.com") return null
        return when (request.path) {
            "/api/account/usage" -> {
                val (session, weekly) = usage[request.getHeader("Cookie")?.removePrefix("wos-session=")]
                    ?: return json("""{"error":"unauthorized"}""", 401)
                json("""{"plan":"pro","session":{"used_percent":$session},"weekly":{"used_percent":$weekly}}""")
            }
            "/v1/chat/completions" ->
                if (bearer(request.getHeader("Authorization")) in apiKeys) chatReply(request)
                else json("""{"error":"unauthorized"}""", 401)
            else -> null
        }
    }
}
