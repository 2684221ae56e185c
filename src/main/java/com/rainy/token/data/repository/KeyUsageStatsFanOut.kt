package com.rainy.token.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class KeyUsageStatsFanOut(
    private val keys: List<Sub2ApiRepository.PanelApiKey>,
    private val repository: Sub2ApiRepository,
    private val base: String,
    private val start: String,
    private val end: String,
    private val tz: String,
    private val auth: Sub2ApiRepository.AuthHeader,
    private val groups: Map<Long, Sub2ApiRepository.PanelGroup>
) {
    /**
     * Per-key `GET /api/v1/usage/stats?api_key_id=<id>&start_date=&end_date=` calls,
     * run concurrently on the IO dispatcher.
     *
     * A missing or unparsable response for a key degrades to zero usage.
     */
    suspend operator fun invoke(): List<Sub2ApiRepository.KeyUsageStat> = coroutineScope {
        // One request per key, all in flight at once. awaitAll keeps the order of keys. A thrown
        // exception in any one cancels the others through coroutineScope.
        keys.map { key ->
            async(Dispatchers.IO) {
                KeyUsageStatRequest(
                    repository, base, start, end, key, tz, auth, groups
                ).invoke()
            }
        }.awaitAll()
    }
}
