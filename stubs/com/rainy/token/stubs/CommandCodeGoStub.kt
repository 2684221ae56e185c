// Stands in for CommandCode Go on commandcode.ai: GET /api/billing/credits (Bearer token or session cookie).
package com.rainy.token.stubs

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CommandCodeGoStub : StubService {
    /** Token (or full Cookie header) → (used, limit) in USD of the Go plan. */
    val credits = ConcurrentHashMap<String, Pair<Double, Double>>()

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (host != "commandcode.ai" || request.path != "/api/billing/credits") return null
        val (used, limit) = credits[bearer(request.getHeader("Authorization"))]
            ?: credits[request.getHeader("Cookie")]
            ?: return json("""{"error":"unauthorized"}""", 401)
        return json("""{"plan":"go","remaining":${limit - used},"used":$used,"limit":$limit}""")
    }
}
