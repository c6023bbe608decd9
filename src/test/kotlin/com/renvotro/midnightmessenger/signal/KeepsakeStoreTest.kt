/*
 * Keeps one chat entry twice with `keepAndAnnounce` and expects keep_done and then keep_already in
 * the `kept` state. It checks that the entry is in `KeepsakeStore.book` and removes it by its
 * `Keepsakes.key`. Then it checks ForwardRules: a plain entry can be forwarded, one with
 * `sealedUntil` set is reported as SEALED_LETTER, and a blank entry can't be forwarded.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: message actions — keep a message on the device (the message sheet's keepAndAnnounce) and the forward check. */
@RunWith(AppRunner::class)
class KeepsakeStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun keptOnceThenAlreadyKeptAndForwardRefusesSealedLetters() = runBlocking {
        // nanoTime as sentAt makes this entry new on each run, so the first keep reports "done"
        // and not "already".
        val at = System.nanoTime()
        val entry = ChatEntry("sheet-peer", false, "a line worth keeping", null, null, at)
        val kept = mutableStateOf<String?>(null)
        keepAndAnnounce(context, "sheet-peer", "Sam", "sheet-peer", "Sam", entry, kept)
        assertEquals(context.getString(R.string.keep_done), kept.value)
        keepAndAnnounce(context, "sheet-peer", "Sam", "sheet-peer", "Sam", entry, kept)
        assertEquals(context.getString(R.string.keep_already), kept.value)
        assertTrue(KeepsakeStore.book.value.any { it.sentAt == at && it.text == "a line worth keeping" })
        // The key is built from the same peer ids and sentAt; `remove` returns true once it has
        // removed the entry.
        assertTrue(KeepsakeStore.remove(context, Keepsakes.key("sheet-peer", "sheet-peer", at)))

        assertTrue(ForwardRules.canForward(entry))
        // Sealed until one tick after it was sent.
        val letter = ChatEntry("sheet-peer", false, "sealed", null, null, at, sealedUntil = at + 1)
        assertEquals(ForwardRules.Check.SEALED_LETTER, ForwardRules.check(letter))
        assertFalse(ForwardRules.canForward(ChatEntry("sheet-peer", false, " ", null, null, at)))
    }
}
