package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import java.time.LocalDate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

@Singleton
class Sub2ApiRepository @Inject constructor(
    private val credentialRepository: CredentialRepository,
    private val json: Json,
) {

    /**
     * Usage stats of every panel key between [startDate] and [endDate].
     * Sorting: request count, actual cost, key id.
     */
    suspend fun fetchKeyUsageStats(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: String,
    ): Result<List<KeyUsageStat>> = withPanelAutoRefresh(accountId) { base, _, token ->
        // Stats are collected per panel key; no keys means no stats.
        val panelKeys = fetchPanelKeys(accountId).getOrElse { return@withPanelAutoRefresh Result.failure(it) }
        if (panelKeys.isEmpty()) return@withPanelAutoRefresh Result.success(emptyList())
        val freshCred = credentialRepository.get(ServiceType.SUB2API, accountId) as? Credential.Sub2ApiCredential
        // A stored token that is blank after trimming, or a missing or non-Sub2Api credential,
        // falls back to the token handed in by withPanelAutoRefresh.
        val effectiveToken = freshCred?.authToken?.trim()?.ifEmpty { null } ?: token
        val auth = AuthHeader("Authorization", "Bearer $effectiveToken")
        // ISO form, e.g. 2024-03-05.
        val startStr = startDate.toString()
        val endStr = endDate.toString()
        val tz = tzParam()
        // Group lookup is best-effort: a failure result or thrown error leaves an empty map, so
        // names come from the key itself.
        val groups = runCatching { fetchPanelGroups(accountId).getOrNull() ?: emptyList() }
            .getOrDefault(emptyList())
        val groupsById = groups.associateBy { it.id }

        // Fan out key usage requests concurrently
        val stats = coroutineScope {
            panelKeys.map { key ->
                async(Dispatchers.IO) {
                    // A failed request or unparseable body for one key yields zero usage for that
                    // key instead of failing the whole result.
                    val usage = runCatching {
                        val response = get(
                            base,
                            "/api/v1/usage/stats?api_key_id=${key.id}&start_date=$startStr&end_date=$endStr&timezone=$tz",
                            auth,
                        )
                        parseKeyUsage(response.body)
                    }.getOrNull()
                    val group = key.groupId?.let { groupsById[it] }
                    KeyUsageStat(
                        keyId = key.id,
                        keyName = key.name,
                        groupName = group?.name ?: key.groupName,
                        requests = usage?.first ?: 0L,
                        tokens = usage?.second ?: 0L,
                        actualCost = usage?.third ?: 0.0,
                    )
                }
            }.awaitAll()
        }
        // Ties on requests and cost are broken by key id, so the order is stable.
        Result.success(
            stats.sortedWith(
                compareByDescending<KeyUsageStat> { it.requests }
                    .thenByDescending { it.actualCost }
                    .thenBy { it.keyId }
            )
        )
    }

    private fun parseKeyUsage(body: String): Triple<Long, Long, Double>? {
        val root = json.parseToJsonElement(body).jsonObject
        // Accepts stats wrapped in a "data" object or given at the top level.
        val d = root["data"]?.jsonObject ?: root
        // A body without a request count yields no usage.
        val req = longOr(d, "total_requests") ?: return null
        // Token/cost fields are optional; default to 0 when missing.
        val tokens = longOr(d, "total_tokens") ?: 0L
        // total_actual_cost wins over total_cost when both are present.
        val cost = numberOr(d, "total_actual_cost")
            ?: numberOr(d, "total_cost")
            ?: 0.0
        return Triple(req, tokens, cost)
    }

}
