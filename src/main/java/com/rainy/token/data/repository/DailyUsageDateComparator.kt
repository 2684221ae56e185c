package com.rainy.token.data.repository

import com.rainy.token.domain.model.Sub2DailyUsage

/** Sorts by date ascending (oldest first). */
private class DailyUsageDateComparator : Comparator<Sub2DailyUsage> {
    /**
     * Equal dates compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Sub2DailyUsage, b: Sub2DailyUsage): Int =
        compareValues(a.date, b.date)
}
