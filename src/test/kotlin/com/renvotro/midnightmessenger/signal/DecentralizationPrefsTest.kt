/*
 * Checks that DecentralizationPrefs dates the standby once and that the banner stays hidden after
 * it is dismissed. Each `now` is passed in as a whole number of days, so the dates are fixed.
 * `record` returns the stored first-seen time, or null while no standby has been seen. `firstSeen`
 * and `dismissed` then feed `Decentralization.showBanner` and `bannerText`.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: the network screen's banner when the Elder Loft steps aside, dated the day the phone first saw it, until dismissed. */
@RunWith(AppRunner::class)
class DecentralizationPrefsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun standbyIsDatedOnceAndTheBannerStaysDismissed() {
        // One day in milliseconds, so the calls below fall on days 10, 11 and 15.
        val day = 86_400_000L
        assertNull(DecentralizationPrefs.record(context, standbyNow = false, now = 10 * day))
        assertEquals(11 * day, DecentralizationPrefs.record(context, standbyNow = true, now = 11 * day))
        // A second standby report on day 15 still returns day 11, because only the first sighting
        // is stored.
        assertEquals(11 * day, DecentralizationPrefs.record(context, standbyNow = true, now = 15 * day))
        val first = DecentralizationPrefs.firstSeen(context)
        assertTrue(Decentralization.showBanner(true, first, DecentralizationPrefs.dismissed(context)))
        // The lambda stands in for the date formatter, so the check does not depend on the
        // locale's date format.
        assertTrue(Decentralization.bannerText(first!!, 15 * day) { "that day" }.contains("stepped aside on that day"))
        DecentralizationPrefs.dismiss(context)
        assertFalse(Decentralization.showBanner(true, first, DecentralizationPrefs.dismissed(context)))
    }
}
