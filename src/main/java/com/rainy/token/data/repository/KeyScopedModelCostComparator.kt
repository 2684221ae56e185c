/*
 * Orders model stats by cost, highest first, by passing b before a to compareValues.
 */
package com.rainy.token.data.repository

import com.rainy.token.domain.model.Sub2ModelStat

/** Cost-descending stats comparator. */
internal class KeyScopedModelCostComparator :
    Comparator<Sub2ModelStat> {
    override fun compare(a: Sub2ModelStat, b: Sub2ModelStat): Int =
        compareValues(b.cost, a.cost)
}
