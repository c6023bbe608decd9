/*
 * Signs up, adds a peer as a contact, then calls the composer's schedule action for ten minutes
 * ahead, with state holders for a note, an error and the draft. It checks the effects in three
 * places: the composer state (note set, draft emptied), the scheduled queue's entry for that chat,
 * and WorkManager's unique work.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.text.input.TextFieldValue
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Send later: the message is held for its time and a wake-up is armed; the composer is cleared. */
@RunWith(AppRunner::class)
class ScheduleMessageActionTest {
    @Test
    fun scheduledMessageIsHeldAndArmed() = runBlocking {
        signUp()
        val peer = Peer()
        SignalMessaging.findContact(ctx, peer.username)
        // Ten minutes ahead: 10 × 60,000 ms = 600,000 ms past now.
        val at = System.currentTimeMillis() + 10 * 60_000L
        val note = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val draft = mutableStateOf(TextFieldValue(""))
        scheduleMessageAction(ctx, peer.id, "see you at ten", at, null, "see you at ten", note, error, draft)
        assertNull(error.value)
        assertNotNull(note.value)
        assertEquals("", draft.value.text)
        // The queue entry must carry exactly the text and send time that were passed in.
        assertEquals(listOf("see you at ten" to at), ChatExtrasStore.queue.value.forChat(peer.id).map { it.text to it.sendAt })
        // Expects exactly one work request under that unique name, waiting in ENQUEUED. single()
        // fails if there are none or several.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("scheduled-send-v1").get().single().state)
    }
}
