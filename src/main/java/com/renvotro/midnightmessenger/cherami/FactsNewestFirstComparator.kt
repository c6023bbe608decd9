/*
 * Sorts facts by at descending, so at 5 comes before at 3.
 */
package com.renvotro.midnightmessenger.cherami

internal class FactsNewestFirstComparator : Comparator<CherAmiFact> {
    override fun compare(a: CherAmiFact, b: CherAmiFact) = compareValues(b.at, a.at)
}
