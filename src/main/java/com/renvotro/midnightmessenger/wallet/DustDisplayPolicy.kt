/*
 * Turns a capacity fraction into a clamped, truncated whole percent, so 0.999 gives 99, and gives
 * each activity type its sign prefix.
 */
package com.renvotro.midnightmessenger.wallet

internal object DustDisplayPolicy {
    fun capacityPercent(fraction: Float): Int =
        (fraction.coerceIn(0f, 1f) * 100).toInt()

    fun activityPrefix(type: DustActivityType): String = when (type) {
        DustActivityType.REGENERATED -> "+"
        DustActivityType.CONSUMED -> "−"
        DustActivityType.NIGHT_REGISTERED -> ""
    }
}
