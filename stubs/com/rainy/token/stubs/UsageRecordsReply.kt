// Shared by the OpenCode Go and CommandCode Go stubs: the usage-record list the app syncs from.
package com.rainy.token.stubs

import okhttp3.mockwebserver.MockResponse

/** One usage record as the service keeps it; cost in the app's ×1e8 units. */
data class UsageRecord(
    val id: String,
    val timeCreated: Long,
    val model: String,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cacheReadTokens: Long = 0,
    val cost: Long = 0,
)

/** `{"records":[…]}`: the records created at or after the `since` query value (ms), oldest first. */
fun usageRecordsReply(records: List<UsageRecord>, since: Long): MockResponse {
    val rows = records.filter { it.timeCreated >= since }.sortedBy { it.timeCreated }.map {
        """{"id":"${it.id}","timeCreated":${it.timeCreated},"timeUpdated":${it.timeCreated},"model":"${it.model}",""" +
            """"provider":"stub","inputTokens":${it.inputTokens},"outputTokens":${it.outputTokens},""" +
            """"cacheReadTokens":${it.cacheReadTokens},"cost":${it.cost}}"""
    }
    return json("""{"records":[${rows.joinToString(",")}]}""")
}
