// Stands in for OpenCode Go on opencode.ai: the workspace's usage windows and usage records (auth cookie), and the Go chat endpoint /zen/go/v1/chat/completions (API key).
package com.rainy.token.stubs

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class OpenCodeGoStub : StubService {
    /** One usage window of a workspace, in USD. */
    data class Window(val used: Double, val limit: Double, val resetAt: Long = 0)

    /** auth cookie → workspace id it may read. */
    val sessions = ConcurrentHashMap<String, String>()

    /** workspace id → window name ("5h", "weekly", "monthly") → usage. */
    val windows = ConcurrentHashMap<String, Map<String, Window>>()

    /** workspace id → its usage records. */
    val records = ConcurrentHashMap<String, List<UsageRecord>>()

    /** API keys accepted by the chat endpoint. */
    val apiKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (host != "opencode.ai") return null
        val url = request.requestUrl ?: return null
        if (url.encodedPath == "/zen/go/v1/chat/completions" && request.method == "POST") {
            if (bearer(request.getHeader("Authorization")) !in apiKeys) return json("""{"error":"invalid api key"}""", 401)
            return chatReply(request)
        }
        val match = Regex("/api/workspace/([^/]+)/go/usage(/records)?").matchEntire(url.encodedPath) ?: return null
        val workspaceId = match.groupValues[1]
        val cookie = request.getHeader("Cookie")?.removePrefix("auth=")
        if (sessions[cookie] != workspaceId) return json("""{"error":"unauthorized"}""", 401)
        if (match.groupValues[2].isEmpty()) {
            val rows = windows[workspaceId].orEmpty().map { (name, w) ->
                """{"window":"$name","used":${w.used},"limit":${w.limit},"reset_at":${w.resetAt}}"""
            }
            return json("""{"windows":[${rows.joinToString(",")}]}""")
        }
        return usageRecordsReply(records[workspaceId].orEmpty(), url.queryParameter("since")?.toLongOrNull() ?: 0)
    }
}
