/*
 * Orders key usage stats by cost, highest first; ties return zero so a chained comparator can
 * break them.
 */
package com.rainy.token.data.repository

/** Descending comparator on cost. */
internal class KeyUsageCostComparator :
    Comparator<Sub2ApiRepository.KeyUsageStat> {
    override fun compare(
        a: Sub2ApiRepository.KeyUsageStat,
        b: Sub2ApiRepository.KeyUsageStat,
    ): Int = compareValues(b.cost, a.cost)
}
