/*
 * Fetches usage stats for one panel API key over a date range and builds a KeyUsageStat, looking
 * up the key's group name in the supplied group map. A failed, non-2xx or unparsable response
 * still yields a stat with zero requests, tokens and cost.
 */
package com.rainy.token.data.repository

internal class KeyUsageStatRequest(
    private val repository: Sub2ApiRepository,
    private val base: String,
    private val start: String,
    private val end: String,
    private val key: Sub2ApiRepository.PanelApiKey,
    private val tz: String,
    private val auth: Sub2ApiRepository.AuthHeader,
    private val groups: Map<Long, Sub2ApiRepository.PanelGroup>
) {
    suspend operator fun invoke(): Sub2ApiRepository.KeyUsageStat {
        val resp = repository.get(
            base = base,
            pathAndQuery = "/api/v1/usage/stats?start_date=$start&end_date=$end" +
                "&api_key_id=${key.id}&timezone=$tz",
            auth = auth
        )
        // Only a null response or a 404 marks the key as unused; other errors give zeros with
        // unused left false.
        val unsupported = resp == null || resp.code == 404
        val ok = resp != null && resp.code in 200..299
        val parsed = if (ok) {
            runCatching { repository.parseKeyUsage(resp.body) }.getOrNull()
        } else null

        val groupName = key.groupId
            ?.let { groups[it]?.name }

        // The parsed triple maps to requests, total tokens and cost in that order.
        return Sub2ApiRepository.KeyUsageStat(
            keyId = key.id,
            name = key.name,
            groupName = groupName,
            requests = parsed?.first ?: 0L,
            totalTokens = parsed?.second ?: 0L,
            cost = parsed?.third ?: 0.0,
            unused = unsupported
        )
    }
}
