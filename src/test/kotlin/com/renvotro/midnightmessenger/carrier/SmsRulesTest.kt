/*
 * Plain JVM tests with no runner: they call the SMS policy functions directly with fixed inputs
 * and check the results. The problem helper turns a preflight failure into its SmsSendProblem, so
 * a rejected case can be compared like a value.
 */
package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.data.SmsAggregateStatePolicy
import com.renvotro.midnightmessenger.notifications.SmsNotificationPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the SMS jobs rest on: which line sends, what a number is, how part reports add up to
 *  a message's state, and the alert's route back to its thread. */
class SmsRulesTest {
    /**
     * Returns null when the block finishes and the exception's problem when it throws
     * SmsPreflightException; any other exception escapes and fails the test.
     */
    private fun problem(block: () -> Unit): SmsSendProblem? =
        try { block(); null } catch (e: SmsPreflightException) { e.problem }

    @Test
    fun sendingLineIsTheChosenOneOrTheOnlyActiveOne() {
        // Arguments as used here are the chosen line, the phone's default and the active ids; a
        // chosen line that is active (5 of {3, 5}) beats default 3.
        assertEquals(5, SmsSendPlanPolicy.resolveSim(5, 3, setOf(3, 5)))
        assertEquals(3, SmsSendPlanPolicy.resolveSim(null, -1, setOf(3)))
        // Default 9 is not active, so the only active line, 4, is used.
        assertEquals(4, SmsSendPlanPolicy.resolveSim(null, 9, setOf(4)))
        // Unknown membership (no phone permission) trusts the phone's default.
        assertEquals(9, SmsSendPlanPolicy.resolveSim(null, 9, null))
        // With no choice, no default (-1) and two active lines, no line can be picked.
        assertEquals(SmsSendProblem.SIM_REQUIRED, problem { SmsSendPlanPolicy.resolveSim(null, -1, setOf(2, 3)) })
        // A chosen line that is not active fails even though the default, 3, is.
        assertEquals(SmsSendProblem.SIM_UNAVAILABLE, problem { SmsSendPlanPolicy.resolveSim(7, 3, setOf(3)) })
        assertEquals(SmsSendProblem.BLANK_TEXT, problem { SmsSendPlanPolicy.validateText("  ") })
        assertEquals(SmsSendProblem.SIM_CHANGED, problem { SmsSendPlanPolicy.validateHandoff(SmsSendPlan(4, 1, false), 3, 1) })
    }

    @Test
    fun recipientsAreOnePhoneNumber() {
        // The leading 00 becomes +, and spaces are dropped.
        assertEquals("+447700900123", SmsRecipient.normalize("00 44 7700 900123"))
        assertEquals("5550100", SmsRecipient.normalize("555-0100"))
        // Full-width digits are folded to ASCII and the punctuation is removed.
        assertEquals("+15551230100", SmsRecipient.normalize("+1 (555) １２３-0100"))
        // These are rejected: a country code starting with 0, too few digits, a letter, and an
        // embedded newline.
        assertNull(SmsRecipient.normalize("+0123456789"))
        assertNull(SmsRecipient.normalize("12"))
        assertNull(SmsRecipient.normalize("+1555123010a"))
        assertNull(SmsRecipient.normalize("+1555\n1230100"))
    }

    @Test
    fun partReportsAddUpToTheMessageState() {
        // Arguments are the current state, report kind, success, parts reported and total parts: 1
        // of 2 sent stays SENDING, and 2 of 2 becomes SENT.
        assertEquals("SENDING", SmsAggregateStatePolicy.next("SENDING", "SENT", true, 1, 2))
        assertEquals("SENT", SmsAggregateStatePolicy.next("SENDING", "SENT", true, 2, 2))
        assertEquals("FAILED", SmsAggregateStatePolicy.next("SENDING", "SENT", false, 1, 2))
        // An unsuccessful delivery report gives DELIVERY_UNKNOWN, not FAILED.
        assertEquals("DELIVERY_UNKNOWN", SmsAggregateStatePolicy.next("SENT", "DELIVERED", false, 0, 2))
        assertEquals("DELIVERED", SmsAggregateStatePolicy.next("DELIVERY_UNKNOWN", "DELIVERED", true, 2, 2))
        // A late sent report never takes back a delivery; a failure or removal is final.
        assertEquals("DELIVERY_UNKNOWN", SmsAggregateStatePolicy.next("DELIVERY_UNKNOWN", "SENT", true, 2, 2))
        assertEquals("FAILED", SmsAggregateStatePolicy.next("FAILED", "DELIVERED", true, 2, 2))
        assertEquals("DELETING", SmsAggregateStatePolicy.next("DELETING", "SENT", false, 0, 1))
        // What the phone's store later says of a tracked send.
        assertEquals("FAILED", SmsHistoryPolicy.mergedDelivery("SENT", "FAILED"))
        assertEquals("DELIVERED", SmsHistoryPolicy.mergedDelivery("DELIVERED", "SENT"))
        assertEquals("SENT", SmsHistoryPolicy.mergedDelivery("SENT", "SENDING"))
        assertEquals("SENT", SmsHistoryPolicy.mergedDelivery("SENDING", "SENT"))
    }

    @Test
    fun alertRouteLeadsBackToItsThreadOnly() {
        // Only OPEN_ACTION with the exact uri form yields an id; a leading zero ("042") and a
        // value past Long range both give null rather than an id.
        assertEquals(42L, SmsNotificationPolicy.threadId(SmsNotificationPolicy.OPEN_ACTION, SmsNotificationPolicy.uri(42)))
        assertNull(SmsNotificationPolicy.threadId("android.intent.action.VIEW", SmsNotificationPolicy.uri(42)))
        assertNull(SmsNotificationPolicy.threadId(SmsNotificationPolicy.OPEN_ACTION, "midnight-select://sms/thread/042"))
        assertNull(SmsNotificationPolicy.threadId(SmsNotificationPolicy.OPEN_ACTION, "midnight-select://sms/thread/99999999999999999999"))
    }
}
