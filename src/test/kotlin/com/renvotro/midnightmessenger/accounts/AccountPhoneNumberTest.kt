/*
 * Checks that parsing strips spaces, brackets and dashes and reads a leading 00 as +. It also
 * checks that numbers without a country code, or with letters, give null.
 */
package com.renvotro.midnightmessenger.accounts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** An account phone number is accepted only in full international form. */
class AccountPhoneNumberTest {
    @Test
    fun onlyInternationalNumbersAreAccepted() {
        assertEquals("+14155550100", AccountPhoneNumber.parse(" +1 (415) 555-0100 ")?.e164)
        assertEquals("+447700900123", AccountPhoneNumber.parse("00 44 7700 900123")?.e164)
        assertNull(AccountPhoneNumber.parse("415 555 0100"))
        assertNull(AccountPhoneNumber.parse("+1 415 CALL NOW"))
    }
}
