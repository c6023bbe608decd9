package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 16: the line's SMS diagnostic (MainActivity's status action): the first setup problem, or
 *  the send counters once a handoff went out, kept in the encrypted health file. */
@RunWith(AppRunner::class)
class SmsDiagnosticsTest {
    @Test
    fun statusNamesTheSetupProblemThenCountsHandoffs() {
        Phone.install(defaultSmsApp = false)
        assertEquals(SmsSendProblem.DEFAULT_APP.hint, AndroidSmsReliability.status(app, 3))
        Phone.becomeDefaultSmsApp()
        // No line chosen and none known: a SIM is needed.
        assertEquals(SmsSendProblem.SIM_REQUIRED.hint, AndroidSmsReliability.status(app, null))
        Phone.oneSim()
        val before = SmsReliabilityPolicy.summary(AndroidSmsReliability.state(app).value).handedOff
        assertTrue(AndroidSmsReliability.status(app, 3).startsWith("Ready to send · $before handed off"))
        AndroidSmsReliability.record(app, SmsReliabilityEvent.SEND_HANDOFF)
        await("the counter") { AndroidSmsReliability.status(app, 3).takeIf { it.startsWith("Ready to send · ${before + 1} handed off") } }
    }
}
