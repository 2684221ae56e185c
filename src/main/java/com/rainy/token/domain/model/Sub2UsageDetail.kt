/*
 * Serializable pair of per-model stats and daily usage lists, each empty by default.
 */
package com.rainy.token.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Sub2UsageDetail(
    val modelStats: List<Sub2ModelStat> = emptyList(),
    val dailyUsage: List<Sub2DailyUsage> = emptyList()
) {
    /**
     * True only when both lists are empty; one non-empty list is enough to count as data.
     */
    fun isEmpty() = modelStats.isEmpty() && dailyUsage.isEmpty()
    fun isNotEmpty() = !isEmpty()
}
