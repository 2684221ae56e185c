package com.rainy.token.ui.heatmap

/**
 * One column of the weekly view; dragGesture shows it through indicatorWeek.
 */
data class HeatmapWeekData(
    val weekStartTs: Long,
    val tokens: Long,
    val level: Int
)
