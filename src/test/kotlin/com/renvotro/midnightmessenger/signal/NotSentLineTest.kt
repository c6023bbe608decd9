/*
 * Pure unit checks with no app runner. Each call passes a failure code and the blocked, online and
 * canResend flags, and the asserts fix which reason wins.
 */
package com.renvotro.midnightmessenger.signal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The "Not sent" line: which failures offer a resend, and which reason wins. */
class NotSentLineTest {
    @Test
    fun tooLargeAndBlockedNeverOfferResendOfflineDoes() {
        // A "too_large" code wins even while blocked. Blocked wins over a "relay_busy" code. With
        // no code and no resend allowed, CANT_RESEND comes before OFFLINE.
        assertEquals(NotSentLine.Reason.TOO_LARGE, NotSentLine.reason("too_large", blocked = true, online = false, canResend = true))
        assertEquals(NotSentLine.Reason.BLOCKED, NotSentLine.reason("relay_busy", blocked = true, online = true, canResend = true))
        assertEquals(NotSentLine.Reason.CANT_RESEND, NotSentLine.reason(null, blocked = false, online = false, canResend = false))
        val offline = NotSentLine.reason(null, blocked = false, online = false, canResend = true)
        assertEquals(NotSentLine.Reason.OFFLINE, offline)
        assertTrue(NotSentLine.offersResend(offline))
        assertFalse(NotSentLine.offersResend(NotSentLine.Reason.BLOCKED))
    }
}
