package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: the privacy checkup card comes due a week after it is first seen, then monthly after each check, unless turned off. */
@RunWith(AppRunner::class)
class LoftCheckupStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val day = LoftCheckup.DAY_MS

    @Test
    fun checkupComesDueWeeklyThenMonthly() {
        context.getSharedPreferences("loft_checkup_v1", Context.MODE_PRIVATE).edit().clear().commit()
        val start = 1_000 * day
        assertFalse(LoftCheckupStore.due(context, start))
        assertFalse(LoftCheckupStore.due(context, start + 6 * day))
        assertTrue(LoftCheckupStore.due(context, start + 7 * day))
        LoftCheckupStore.markDone(context, start + 7 * day)
        assertFalse(LoftCheckupStore.due(context, start + 36 * day))
        assertTrue(LoftCheckupStore.due(context, start + 37 * day))
        // A check recorded well in the future (the clock went back) reads as due.
        LoftCheckupStore.markDone(context, start + 40 * day)
        assertTrue(LoftCheckupStore.due(context, start + 38 * day))
        LoftCheckupStore.setEnabled(context, false)
        assertFalse(LoftCheckupStore.due(context, start + 100 * day))
    }
}
