package com.renvotro.midnightmessenger.signal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Seals earned by cleared invites: the next one to earn, and the collection completes at the last. */
class SealCollectionTest {
    @Test
    fun nextSealAndCompletion() {
        val last = SealCollection.SEALS.last()
        assertNull(SealCollection.next(null))
        assertEquals(SealCollection.SEALS.first(), SealCollection.next(0))
        assertEquals(last, SealCollection.next(last.invites - 1))
        assertFalse(SealCollection.complete(last.invites - 1))
        assertTrue(SealCollection.complete(last.invites))
        assertEquals(SealCollection.SEALS.size, SealCollection.collected(last.invites))
    }
}
