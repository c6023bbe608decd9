package com.renvotro.midnightmessenger.signalpilot

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigInteger

/** The plain rules under the chat jobs, as the account and the screens call them. */
class PilotRulesTest {
    /** Job: the chat wire format: a text with its quote and timer comes back as sent; foreign bytes are no message. */
    @Test fun chatWireRoundTrip() {
        val sent = ChatPayload.Text("see you there", 1_800_000_000_000L, expires = 3_600, quote = Quote("0123456789abcdef0123456789abcdef", 1_799_999_999_000L, "where?"))
        val back = ChatPayload.decode(sent.encode()) as ChatPayload.Text
        assertEquals("see you there", back.text)
        assertEquals(3_600, back.expires)
        assertEquals("where?", back.quote!!.snippet)
        assertNull(ChatPayload.decode("not a message".toByteArray()))
        // A call ended because it failed on the caller's side says so to the other side.
        val end = ChatPayload.Call("call-" + "A".repeat(22), CallAction.END, false, null, 1_800_000_000_000L, reason = "failed")
        assertEquals("failed", (ChatPayload.decode(end.encode()) as ChatPayload.Call).reason)
    }

    /** Job: guardian recovery splits a secret so that any two of three helpers' pieces rebuild it, and one alone doesn't. */
    @Test fun guardianPiecesRecombine() {
        val secret = ByteArray(32) { (it * 3).toByte() }
        val pieces = SskrSecretSharing.split(secret, 2, 3)
        assertArrayEquals(secret, SskrSecretSharing.combine(listOf(pieces[2], pieces[0])))
        assertFalse(runCatching { SskrSecretSharing.combine(listOf(pieces[1])) }.getOrNull().contentEquals(secret))
    }

    /** Job: a bill split asks each person an exact share; the pennies go to the first shares. */
    @Test fun billSplitIsExact() {
        val total = BillSplit.parseAmount("100.00")!!
        val shares = BillSplit.equal(total, listOf("bo", "cy", "bo"), "me", includeMe = true)
        assertEquals(listOf("me", "bo", "cy"), shares.map { it.accountId })
        assertEquals(total, shares.fold(BigInteger.ZERO) { a, s -> a + s.units })
        assertEquals(listOf("33.333334", "33.333333", "33.333333"), shares.map { BillSplit.format(it.units) })
        assertEquals(listOf("bo", "cy"), BillSplit.requests(shares, "me").map { it.accountId })
    }

    /** Draft sync's edge rules (the newer-wins path is ChatDraftSyncTest's): an open composer keeps its text, a far-future clock is clamped, ties go to the lower device. */
    @Test fun draftSyncEdgeRules() {
        val now = 1_000_000L
        val local = DraftSync.Stamp(now, 2)
        assertEquals(DraftSync.Apply.APPLY_WITH_NOTE, DraftSync.apply(DraftSync.Stamp(now + 1, 1), "b", local, "a", chatOpen = true, now = now))
        assertTrue(DraftSync.newer(DraftSync.Stamp(now, 1), local, now))
        assertFalse(DraftSync.newer(DraftSync.Stamp(now + 10 * DraftSync.CLOCK_SKEW_MS, 3), DraftSync.Stamp(now + DraftSync.CLOCK_SKEW_MS + 1, 3), now))
    }

    /** Job: a cell whose card key is longer than the stored pin still answers as itself on the next probe. */
    @Test fun longCardKeyStaysPinned() {
        val probe = SeedPlanner.Probe("cell-one", true, healthOk = true, cardId = "cell-one", cardPublicKey = "k".repeat(250), rttMs = 10)
        val first = SeedPlanner.apply(SeedPlanner.Cache(listOf(SeedPlanner.Peer("cell-one", "https://one.example"))), listOf(probe), 1_000L)
        assertEquals(0, SeedPlanner.apply(first, listOf(probe), 2_000L).peers.single().consecutiveFailures)
    }
}
