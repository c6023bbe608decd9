/*
 * Stands in a ContextWrapper for the phone. It throws ActivityNotFoundException for any intent
 * that demands a non-browser handler and records every other intent. ZkPassportHandoff.open
 * therefore ends at NEEDS_INSTALL, and the store link is then opened as an ordinary browser
 * intent. The test also round-trips PassportChoices through its saved string and checks how
 * fromSaved reads other strings.
 */
package com.renvotro.midnightmessenger.passport

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent

/** The passport hand-off as the get-verified screen runs it, on a phone where only a browser takes the link. */
@RunWith(AppRunner::class)
class PassportTest {
    @Test
    fun withoutTheAppTheHandOffAsksForAnInstallAndKeepsTheChosenFacts() {
        val opened = mutableListOf<Intent>()
        val phone = object : ContextWrapper(ApplicationProvider.getApplicationContext<Application>()) {
            override fun startActivity(intent: Intent) {
                // FLAG_ACTIVITY_REQUIRE_NON_BROWSER lets only a non-browser app take the link, so
                // throwing here acts like a phone without the passport app.
                if (intent.flags and Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER != 0) throw ActivityNotFoundException()
                opened += intent
            }
        }
        val step = ZkPassportHandoff.open(phone, "https://zkpassport.id/r?request=1")
        assertEquals(ZkPassportHandoff.Step.NEEDS_INSTALL, step)
        // After NEEDS_INSTALL, nothing is checked on return to the screen.
        assertFalse(ZkPassportHandoff.checksOnReturn(step))
        assertTrue(ZkPassportHandoff.openInBrowser(phone, ZkPassportHandoff.PLAY_STORE_URL))
        assertEquals(ZkPassportHandoff.PLAY_STORE_URL, opened.single().dataString)

        val picked = PassportChoices(ageBracket = "25-34", nationality = true)
        assertEquals(picked, PassportChoices.fromSaved(picked.saved()))
        // A saved string with only two fields comes back as DEFAULT.
        assertEquals(PassportChoices.DEFAULT, PassportChoices.fromSaved("25-34|1"))
        // With three fields, the flags are read as false and true, while this age bracket comes
        // back as null.
        assertEquals(PassportChoices(null, false, true), PassportChoices.fromSaved("17-20|0|1"))
        assertEquals(DigitalIdCheck.Availability.COMING, DigitalIdCheck.availability())
    }
}
