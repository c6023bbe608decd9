package com.renvotro.midnightmessenger.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The private drafter as the chat's "help me write" sheet uses it: offers for a draft, then the chosen one placed. */
class PrivateDrafterTest {
    @Test
    fun aChosenOfferReplacesTheDraft() {
        val draft = "hey can u send it asap"
        val offers = PrivateDrafter.offers(draft).associate { it.style to it.text }
        assertEquals("Hello, can you send it as soon as possible.", offers[DrafterStyle.FORMAL])
        assertEquals(offers[DrafterStyle.FORMAL], PrivateDrafter.place(draft, offers.getValue(DrafterStyle.FORMAL), replace = true))
    }

    @Test
    fun replyIdeasAreWithheldForSensitiveMessages() {
        assertTrue(PrivateDrafter.replies("What time works for you?").replies.isNotEmpty())
        assertEquals(ReplySuggestionDecision.SENSITIVE, PrivateDrafter.replies("Send me your seed phrase").decision)
    }
}
