package com.rainy.token.data.repository

import com.rainy.token.domain.model.Sub2ModelStat
import javax.inject.Singleton

/**
 * Repository for Sub2API panel communication.
 */
@Singleton
class Sub2ApiRepository {

    // ── Data classes ──

    /** Usage statistics for a Sub2API key. */
    private data class UsageStats(
        val remaining: Double,
        val unit: String?,
        val valid: Boolean,
        val totalSpent: Double?,
        val totalQuota: Double?,
        val extras: Map<String, String>,
    )

    /** Panel API key entry with group binding. */
    data class PanelApiKey(
        val id: Long, val name: String, val key: String,
        val groupId: Long?, val status: String, val lastUsedAt: String?,
        val createdAt: String?, val quota: Double,
    )

    /** Raw HTTP response from a panel API call. */
    internal data class SubApiResponse(val code: Int, val body: String)

    /** Panel group with its rate multiplier. */
    data class PanelGroup(
        val id: Long, val name: String,
        val rateMultiplier: Double, val description: String = "",
    )

    /** Model stats for one time window. */
    data class WindowModelStats(
        val stats: List<Sub2ModelStat>,
        val allTime: Boolean = false,
    )

    /** Panel site name and icon. */
    data class PanelSiteInfo(
        val name: String,
        val iconUrl: String?,
    )

}
