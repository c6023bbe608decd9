package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: the Home Safe circle (at most five people and a note) as its setup dialog saves it and the check-in reads it. */
@RunWith(AppRunner::class)
class HomeSafeStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun circleIsCappedConfirmedAndKeptToWhoStillQualifies() {
        HomeSafeStore.save(context, listOf("a", "b", "c", "d", "e", "f"), "  at the cabin  ")
        HomeSafeStore.setConfirmed(context)
        assertEquals(listOf("a", "b", "c", "d", "e"), HomeSafeStore.people(context))
        // Any new save must be confirmed again.
        HomeSafeStore.save(context, listOf("a", "b", "me", "bot", "x"), "at the cabin")
        assertFalse(HomeSafeStore.confirmed(context))
        val eligible = HomeSafeRules.eligible(listOf("a", "b", "me", "bot", "x", "a"), "me", { it == "bot" }, { it == "x" })
        assertEquals(listOf("a", "b"), HomeSafeRules.current(HomeSafeStore.people(context), eligible))
        assertEquals("Home safe\nat the cabin", HomeSafeRules.message("Home safe", HomeSafeStore.note(context)))
        // A full circle refuses a sixth but always lets one go.
        val full = listOf("1", "2", "3", "4", "5")
        assertEquals(full, HomeSafeRules.toggle(full, "6"))
        assertEquals(listOf("1", "2", "4", "5"), HomeSafeRules.toggle(full, "3"))
        HomeSafeStore.clear(context)
        assertTrue(HomeSafeStore.people(context).isEmpty())
    }
}
