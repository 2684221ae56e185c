/*
 * Holds the total request count and top hours, both empty by default.
 */
package com.rainy.token.ui.heatmap

data class HeatmapInsights(
    val totalRequests: Int = 0,
    val topHours: List<Int> = emptyList()
)
