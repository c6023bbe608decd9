package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The quick-reaction row: the last one used leads it; emoji the wire doesn't take are never kept. */
@RunWith(AppRunner::class)
class QuickReactionsTest {
    @Test
    fun lastUsedLeadsTheRowAndUnknownEmojiAreIgnored() {
        val pick = ChatPayload.BASE_REACTIONS.last()
        QuickReactions.remember(ctx, pick)
        QuickReactions.remember(ctx, "not-an-emoji")
        val row = QuickReactions.row(ctx)
        assertEquals(pick, row.first())
        assertEquals(6, row.distinct().size)
        assertEquals(listOf(pick), QuickReactions.recent(ctx))
    }
}
