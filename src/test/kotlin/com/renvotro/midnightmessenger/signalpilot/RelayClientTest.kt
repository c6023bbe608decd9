package com.renvotro.midnightmessenger.signalpilot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** RelayClient against the relay stand-in: the calls every server job goes through. */
class RelayClientTest {
    /** Job: the relay client, its bearer token and its errors. */
    @Test fun signedInCallsCarryTheTokenAndErrorsKeepTheRelayCode() {
        val me = TestRelay.signUp()
        assertTrue(me.client.health())
        assertEquals(5, me.client.invitesLeft())
        try {
            RelayClient(TestRelay.APP_ORIGIN).invitesLeft()
            fail("a call without a token went out")
        } catch (e: RelayException) {
            assertEquals(401, e.status)
        }
    }
}
