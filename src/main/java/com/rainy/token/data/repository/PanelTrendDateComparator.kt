package com.rainy.token.data.repository

import com.rainy.token.domain.model.Sub2DailyUsage

/**
 * Orders by date ascending, oldest first; ties compare as 0.
 */
private class PanelTrendDateComparator : Comparator<Sub2DailyUsage> {
    override fun compare(a: Sub2DailyUsage, b: Sub2DailyUsage): Int =
        compareValues(a.date, b.date)
}
