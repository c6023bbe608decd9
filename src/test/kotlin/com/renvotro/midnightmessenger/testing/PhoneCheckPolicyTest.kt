/*
 * Checks how saved phone-check outcomes are read back: each is stored under a key built from the
 * version code and the check, a string that names no outcome reads as UNCHECKED, a key for another
 * version finds nothing, and percent scores the resulting values.
 */
package com.renvotro.midnightmessenger.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.renvotro.midnightmessenger.host.AppRunner

// The build test center (ui/BuildTestCenter) keeps each phone check's outcome in preferences, keyed per version code.
@RunWith(AppRunner::class)
class PhoneCheckPolicyTest {
    @Test
    fun savedOutcomesAreScopedToTheirVersionAndScored() {
        val preferences = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("phone_build_checks", Context.MODE_PRIVATE)
        // One valid and one invalid outcome for version 426; apply updates the in-memory
        // preferences at once, so the reads below see both.
        preferences.edit()
            .putString(PhoneCheckPolicy.key(426, PhoneCheck.SMS), CheckOutcome.PASSED.name)
            .putString(PhoneCheckPolicy.key(426, PhoneCheck.MAP), "NOT_AN_OUTCOME")
            .apply()

        val current = PhoneCheck.entries.associateWith {
            PhoneCheckPolicy.outcome(preferences.getString(PhoneCheckPolicy.key(426, it), null))
        }
        assertEquals(CheckOutcome.PASSED, current[PhoneCheck.SMS])
        assertEquals(CheckOutcome.UNCHECKED, current[PhoneCheck.MAP])
        // A new build starts with every check unchecked.
        assertEquals(CheckOutcome.UNCHECKED, PhoneCheckPolicy.outcome(preferences.getString(PhoneCheckPolicy.key(427, PhoneCheck.SMS), null)))
        // Only SMS passed, so the score is 100 divided by the number of checks in integer
        // division; with eight checks that is 12.
        assertEquals(100 / PhoneCheck.entries.size, PhoneCheckPolicy.percent(current.values))
    }
}
