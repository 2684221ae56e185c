/*
 * Holds one day's timestamp, token count and level for heatmap cells.
 */
package com.rainy.token.ui.heatmap

data class HeatmapDayData(
    val dayTs: Long,
    val tokens: Long,
    val level: Int
)
