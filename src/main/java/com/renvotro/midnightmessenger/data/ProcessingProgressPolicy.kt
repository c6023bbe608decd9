/*
 * Clamps a progress value into 0 to 100, so 150 becomes 100.
 */
package com.renvotro.midnightmessenger.data

object ProcessingProgressPolicy {
    fun normalized(progress: Int): Int = progress.coerceIn(0, 100)
}
