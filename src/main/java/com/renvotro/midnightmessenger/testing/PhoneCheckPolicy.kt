/*
 * Builds per-version keys for phone checks, turns saved names back into outcomes, and computes the
 * whole-number share of outcomes that passed.
 */
package com.renvotro.midnightmessenger.testing

object PhoneCheckPolicy {
    fun key(
        versionCode: Int,
        check: PhoneCheck,
    ): String {
        require(versionCode > 0)
        return "$versionCode:${check.name}"
    }

    fun outcome(saved: String?): CheckOutcome = CheckOutcome.entries.firstOrNull { it.name == saved } ?: CheckOutcome.UNCHECKED

    fun percent(values: Collection<CheckOutcome>): Int {
        if (values.isEmpty()) return 0
        // Integer division truncates, so 2 passed out of 3 gives 66.
        return values.count(CheckOutcome.PASSED::equals) * 100 / values.size
    }
}
