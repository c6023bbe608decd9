/*
 * Pure checks of QuickSnapRules.shows, fade and offeredInGroup against a fixed clock value.
 */
package com.renvotro.midnightmessenger.signal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Quick snaps fade within a day: the strip shows only on timed media and reads the time left rounded up. */
class QuickSnapRulesTest {
    @Test
    fun stripShowsOnTimedMediaAndRoundsTheFadeUp() {
        val now = 1_000_000L
        // Expires exactly SECONDS after now, which fade reads as Hours(24).
        val at = now + QuickSnapRules.SECONDS * 1000L
        assertTrue(QuickSnapRules.shows(hasMedia = true, viewOnce = false, expiresAt = at, readTimer = 0))
        // View-once media hides the strip, and so does media with no expiry.
        assertFalse(QuickSnapRules.shows(hasMedia = true, viewOnce = true, expiresAt = at, readTimer = 0))
        assertFalse(QuickSnapRules.shows(hasMedia = true, viewOnce = false, expiresAt = null, readTimer = 0))
        assertEquals(QuickSnapRules.Fade.Hours(24), QuickSnapRules.fade(at, now))
        // 60,001 ms left rounds up to 2 minutes, not 1. An expiry 5 ms in the past gives Soon.
        assertEquals(QuickSnapRules.Fade.Minutes(2), QuickSnapRules.fade(now + 60_001, now))
        assertEquals(QuickSnapRules.Fade.Soon, QuickSnapRules.fade(now - 5, now))
        // Not offered in groups, even with adult set to true.
        assertFalse(QuickSnapRules.offeredInGroup(adult = true))
    }
}
