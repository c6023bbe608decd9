/*
 * Exercises ChatExtrasStore the way the chat screen uses it. It covers messages scheduled for a
 * time, messages held until the device is online, editing a relay-held group message, and chat
 * folders saved through folderChipsSave. Results are read back from the store's queue and folders
 * state, from files under noBackupFilesDir, and from WorkManager unique work. Each test checks
 * both the in-memory row and what was armed or written. Every test uses its own chat id, because
 * item() expects exactly one queued row per chat.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Jobs: send-later messages, the "when online" queue and chat folders, as the chat screen and its sheets call the store. */
@RunWith(AppRunner::class)
class ChatExtrasStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val hour = 3_600_000L

    /**
     * Returns the state of the first job under a unique work name, or null when nothing was ever
     * enqueued under that name.
     */
    private fun unique(name: String): WorkInfo.State? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().firstOrNull()?.state

    /**
     * single throws if the chat has zero rows or several, so a row left over by another test fails
     * here.
     */
    private fun item(chat: String) = ChatExtrasStore.queue.value.items.single { it.conversationId == chat }

    @Test
    fun sendLaterPhotoIsKeptOnThePhoneUntilRemoved() = runBlocking {
        val photo = PreparedMedia(byteArrayOf(1, 2, 3), "image/jpeg", null, null)
        // No account: the relay can't be asked, so the phone holds it.
        val held = ChatExtrasStore.scheduleAnywhere(context, "peer-later", "look", System.currentTimeMillis() + 2 * hour, photo)
        assertEquals(ChatExtrasStore.Held.PHONE, held)
        val message = item("peer-later")
        assertEquals("image/jpeg", message.mime)
        // The photo bytes are stored in scheduled-media under the file name the row records, and
        // removing the row deletes that file.
        val stored = File(context.noBackupFilesDir, "scheduled-media/" + message.mediaFile)
        assertTrue(stored.exists())
        assertEquals(WorkInfo.State.ENQUEUED, unique("scheduled-send-v1"))
        assertTrue(ChatExtrasStore.remove(context, message.id))
        assertTrue(ChatExtrasStore.queue.value.forChat("peer-later").isEmpty())
        assertFalse(stored.exists())
    }

    @Test
    fun sendNowWithoutAnAccountMarksTheRowFailedAndKeepsThePhoto() = runBlocking {
        val photo = PreparedMedia(byteArrayOf(4, 5), "image/png", null, null)
        ChatExtrasStore.schedule(context, "peer-fails", "", System.currentTimeMillis() + hour, photo)
        val message = item("peer-fails")
        // An early send with no account can't succeed: the row stays queued with failed set, and
        // its media file is kept.
        ChatExtrasStore.sendDue(context, message.id)
        assertTrue(item("peer-fails").failed)
        assertTrue(File(context.noBackupFilesDir, "scheduled-media/" + message.mediaFile).exists())
        // A photo can't wait for "when online".
        assertEquals(ChatExtrasStore.Held.NOT_SCHEDULED,
            ChatExtrasStore.scheduleAnywhere(context, "peer-fails", "x", ScheduledQueue.WHEN_ONLINE, photo))
    }

    @Test
    fun whenOnlineMessageWaitsForHomeAndArmsTheBackOnlineWorker() = runBlocking {
        assertEquals(ChatExtrasStore.Held.WHEN_ONLINE,
            ChatExtrasStore.scheduleAnywhere(context, "peer-online", "when you're back", ScheduledQueue.WHEN_ONLINE))
        assertEquals(WorkInfo.State.ENQUEUED, unique("scheduled-back-online-v1"))
        // Home has not answered: nothing goes out and the message still waits.
        assertTrue(ChatExtrasStore.sendWhenOnline(context) >= 1)
        assertTrue(item("peer-online").whenOnline)
        assertFalse(ChatExtrasStore.scheduleWhenOnline(context, "peer-online", "  "))
        assertTrue(ChatExtrasStore.remove(context, item("peer-online").id))
    }

    @Test
    fun editingARelayHeldGroupMessageKeepsItsRelayHold() = runBlocking {
        TestAccounts.signUp(context)
        val peer = TestAccounts.peer()
        // Group chats are keyed as "group:" plus the id that createGroup returns. The prefix is
        // stripped again to ask for the group's stamp.
        val chat = "group:" + SignalMessaging.createGroup(context, "Plans", listOf(peer.username()!!)).getOrThrow()
        assertEquals(ChatExtrasStore.Held.RELAY,
            ChatExtrasStore.scheduleAnywhere(context, chat, "see you at 6", System.currentTimeMillis() + 2 * hour))
        val held = item(chat)
        assertTrue(ChatExtrasStore.editText(context, held.id, "see you at 7"))
        val edited = item(chat)
        assertEquals("see you at 7", edited.text)
        // The reseal replaces the relay's copy in place: the row still points at the same hold,
        // with the group's current stamp.
        assertEquals(held.relayId, edited.relayId)
        assertEquals(SignalMessaging.groupScheduleStamp(context, chat.removePrefix("group:")), edited.stamp)
        // The cast throws, failing the test, if the relay answers with anything other than its
        // item list.
        val onRelay = SignalMessaging.relaySchedules(context) as SignalMessaging.RelaySchedules.Items
        assertTrue(onRelay.list.any { it.id == edited.relayId })
        assertTrue(ChatExtrasStore.remove(context, edited.id))
    }

    @Test
    fun folderChipsCreateEditAndDeleteAreStored() = runBlocking {
        var selected = "ALL"
        // A null folder creates a new one. The Boolean is false for a save and true for a delete,
        // and the name is trimmed from "  Work " to "Work".
        folderChipsSave(context, false, null, selected, { selected = it }, "  Work ", setOf("a", "b"))
        val folder = ChatExtrasStore.folders.value.custom.last()
        assertEquals("Work", folder.name)
        folderChipsSave(context, false, folder, selected, { selected = it }, "Team", setOf("a"))
        // Reads the folders file back and decodes it, so the rename and the smaller member set are
        // checked on disk, not only in state.
        val stored = ChatFolders.decode(ChatExtrasStore.read(context, "chat-folders.enc")!!)
        assertEquals(ChatFolder(folder.id, "Team", setOf("a")), stored.custom.last())
        selected = folder.id
        // Deleting the selected folder moves the selection back to ALL through the callback. The
        // folders file is still present afterwards.
        folderChipsSave(context, true, folder, selected, { selected = it }, "", emptySet())
        assertEquals("ALL", selected)
        assertNull(ChatExtrasStore.folders.value.custom.firstOrNull { it.id == folder.id })
        assertNotNull(ChatExtrasStore.read(context, "chat-folders.enc"))
    }
}
