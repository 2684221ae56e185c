/*
 * Adds a tie-break to a key-stat comparator that puts higher request counts first, used only when
 * the previous comparator returns zero.
 */
package com.rainy.token.data.repository

internal class ThenByRequestsDescendingComparator(
    private val previous: Comparator<Sub2ApiRepository.KeyUsageStat>
) : Comparator<Sub2ApiRepository.KeyUsageStat> {
    override fun compare(a: Sub2ApiRepository.KeyUsageStat, b: Sub2ApiRepository.KeyUsageStat): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.requests, a.requests)
    }
}
