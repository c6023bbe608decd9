/*
 * Checks how a chat is reviewed before a digest is made of it.
 */
package com.renvotro.midnightmessenger.ai

import org.junit.Assert.assertEquals
import org.junit.Test

/** What a chat digest may see: private details hidden, secrets refusing the whole digest. */
class ConversationAiPolicyTest {
    @Test
    fun detailsAreHiddenAndSecretsBlockTheDigest() {
        val newestFirst = listOf(
            AiConversationMessage(true, "Mail me at ada@example.org or call +1 415 555 0100"),
            AiConversationMessage(false, "Tickets: https://example.org/t?id=9"),
            AiConversationMessage(false, " "),
        )
        // Input is newest first, but the transcript must read oldest first with You/Them labels.
        // The blank message is dropped.
        val review = ConversationAiPolicy.review(newestFirst, requestedCount = 5)
        assertEquals(ConversationAiDecision.ALLOW, review.decision)
        // The address, phone number and link each become [hidden], which gives a redaction count
        // of three.
        assertEquals("Them: Tickets: [hidden]\nYou: Mail me at [hidden] or call [hidden]", review.transcript)
        assertEquals(3, review.redactionCount)
        val secret = newestFirst + AiConversationMessage(false, "my seed phrase is in the drawer")
        // One added message mentioning a seed phrase turns the whole review SENSITIVE.
        assertEquals(ConversationAiDecision.SENSITIVE, ConversationAiPolicy.review(secret, 5).decision)
    }
}
