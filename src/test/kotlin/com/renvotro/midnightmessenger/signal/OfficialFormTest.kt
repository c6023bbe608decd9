/*
 * Checks OfficialForm.from, which turns the raw admin fields into a pair: an error string resource
 * or null, then the parsed form.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The official-community admin form: what it accepts and what a blank host field means. */
class OfficialFormTest {
    @Test
    fun placeCategoryAndHostAreChecked() {
        assertEquals(R.string.comm_official_error_place, OfficialForm.from(true, "100", null, false, "", null).first)
        assertEquals(R.string.comm_official_error_category, OfficialForm.from(false, "", "casino", false, "", null).first)
        assertEquals(R.string.comm_official_error_host, OfficialForm.from(false, "", null, false, "a..b", null).first)
        // " 7 " is trimmed to 7, and " @Night_Owl " loses its "@" and spaces and is lowercased.
        // The fourth argument, true, becomes ADULTS_ONLY.
        val (error, form) = OfficialForm.from(true, " 7 ", "travel", true, " @Night_Owl ", "old_host")
        assertNull(error)
        assertEquals(OfficialForm(true, 7, "travel", OfficialForm.ADULTS_ONLY, true, "night_owl"), form)
        // With the first flag off, place and category come out null even though "7" was typed. A
        // blank host gives null despite "old_host".
        assertEquals(OfficialForm(false, null, null, null, true, null), OfficialForm.from(false, "7", null, false, "", "old_host").second)
    }
}
