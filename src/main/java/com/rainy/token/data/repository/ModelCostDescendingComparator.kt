package com.rainy.token.data.repository

import com.rainy.token.domain.model.Sub2ModelStat

/** Sorts by cost descending. */
private class ModelCostDescendingComparator : Comparator<Sub2ModelStat> {
    /**
     * Arguments are swapped so higher cost sorts first; equal costs return 0.
     */
    override fun compare(a: Sub2ModelStat, b: Sub2ModelStat): Int =
        compareValues(b.cost, a.cost)
}
