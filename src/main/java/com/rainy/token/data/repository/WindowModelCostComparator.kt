package com.rainy.token.data.repository

import com.rainy.token.domain.model.Sub2ModelStat

/** Descending by cost — used to sort window model stats. */
internal class WindowModelCostComparator : Comparator<Sub2ModelStat> {
    /**
     * Swapped arguments put the highest cost first. Equal costs compare as 0.
     */
    override fun compare(a: Sub2ModelStat, b: Sub2ModelStat): Int =
        compareValues(b.cost, a.cost)
}
