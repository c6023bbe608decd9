package com.renvotro.midnightmessenger.ui

import android.content.Intent

/**
 * Marketing-capture mode flag. [consider] ignores its intent, so [active]
 * stays false.
 */
object MarketingCapture {
    /**
     * Volatile so every thread reads the latest value.
     */
    @Volatile
    var active: Boolean = false
        private set

    fun consider(intent: Intent?) {
    }
}
