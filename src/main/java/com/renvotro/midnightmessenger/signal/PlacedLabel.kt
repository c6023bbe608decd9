package com.renvotro.midnightmessenger.signal

/** One label placed as a rectangle; [cx]/[cy] are its centre. */
class PlacedLabel(
    val key: String,
    val left: Float,
    val top: Float,
    val w: Float,
    val h: Float,
    val leader: Boolean,
) {
    /**
     * Recomputed from left and w on every read, not stored.
     */
    val cx get() = left + w / 2f
    val cy get() = top + h / 2f
}
