/*
 * Orders map entries by their Long value descending, so 9 comes before 4.
 */
package com.renvotro.midnightmessenger.cherami

internal class OnAppOpenEntryComparator : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>) = compareValues(b.value, a.value)
}
