// Stands in for CommandCode Go on commandcode.ai: GET /api/billing/credits and GET /api/usage/records
// (Bearer token or session cookie).
package com.rainy.token.stubs

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CommandCodeGoStub : StubService {
    /** Token (or full Cookie header) → (used, limit) in USD of the Go plan. */
    val credits = ConcurrentHashMap<String, Pair<Double, Double>>()

    /** Token (or full Cookie header) → the account's usage records. */
    val records = ConcurrentHashMap<String, List<UsageRecord>>()

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (host != "commandcode.ai") return null
        val url = request.requestUrl ?: return null
        // The account is found by its bearer token, else by its whole Cookie header.
        val ids = listOfNotNull(bearer(request.getHeader("Authorization")), request.getHeader("Cookie"))
        if (url.encodedPath == "/api/usage/records") {
            val list = ids.firstNotNullOfOrNull { records[it] } ?: return json("""{"error":"unauthorized"}""", 401)
            return usageRecordsReply(list, url.queryParameter("since")?.toLongOrNull() ?: 0)
        }
        if (request.path != "/api/billing/credits") return null
        val (used, limit) = ids.firstNotNullOfOrNull { credits[it] }
            ?: return json("""{"error":"unauthorized"}""", 401)
        return json("""{"plan":"go","remaining":${limit - used},"used":$used,"limit":$limit}""")
    }
}
