/*
 * Checks chat options, locked chats, saved messages and private account links against the
 * encrypted inbox built from phone texts. chat inserts texts, syncs the carrier inbox and loads a
 * history page, so each test works from a real inbox row after Phone.install. Each store is
 * changed through its asynchronous calls, awaited, and then read back both from its state and from
 * its Storage.
 */
package com.renvotro.midnightmessenger.data

import android.app.NotificationManager
import com.renvotro.midnightmessenger.carrier.CarrierInboxSync
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.loadHistoryPage
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.notifications.SmsNotifications
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 19 (chat options), 20 (locked chats), 21 (saved messages) and 23 (a carrier chat linked to
 *  a private account): each kept encrypted on the phone and read back as the screens read it. */
@RunWith(AppRunner::class)
class ChatOrganizationTest {
    /**
     * A getter: each read builds a new repository over the shared encrypted inbox DAO.
     */
    private val inbox get() = UnifiedConversationRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher())

    /**
     * Texts get timestamps of 1_800_000_000_000 plus their index, so they keep argument order. The
     * sync finishes before the row is looked up, and single fails if the address has no row or
     * more than one.
     */
    private fun chat(address: String, vararg texts: String): Conversation = runBlocking {
        texts.forEachIndexed { i, body -> Phone.sms(address, body, 1_800_000_000_000L + i) }
        CarrierInboxSync.refresh(app).getOrThrow()
        // The history page is loaded, with null as its last argument, before the row is returned.
        inbox.observeInbox().first().single { it.address == address }.also { loadHistoryPage(app, it, null).getOrThrow() }
    }

    @Test
    fun mutedChatPostsNoAlertUntilUnmutedAndPinSurvivesARestart() = runBlocking {
        Phone.install()
        val chat = chat("+15551230701", "hi")
        // The thread id comes from the chat id: "carrier:42" gives 42.
        val thread = chat.id.removePrefix("carrier:").toLong()
        // Notifications are on, so only the mute decides whether post shows anything.
        SmsNotifications.setEnabled(app, true)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val options = AndroidChatOptions.get(app)
        // Muted until Long.MAX_VALUE, an end that is never reached.
        assertTrue(AndroidChatOptions.mute(app, chat.id, Long.MAX_VALUE).await())
        assertTrue(options.setPinned(chat.id, true).await())
        // While the chat is muted, post returns false and nothing is posted.
        assertFalse(SmsNotifications.post(app, thread))
        assertEquals(0, notifications.allNotifications.size)
        // Muted until 0, a time already past, which unmutes the chat.
        assertTrue(options.setMutedUntil(chat.id, 0).await())
        assertTrue(SmsNotifications.post(app, thread))
        assertEquals(1, notifications.allNotifications.size)
        // A fresh start reads the same options back from the encrypted file.
        val stored = AndroidChatOptions.Storage(app).read().getValue(chat.id)
        assertTrue(stored.pinned)
        assertFalse(stored.isMuted(System.currentTimeMillis()))
        // ISO_8859_1 maps each byte to one character, so a chat id stored as plain text would be
        // found.
        assertFalse(String(java.io.File(app.noBackupFilesDir, "chat-options.enc").readBytes(), Charsets.ISO_8859_1).contains(chat.id))
    }

    @Test
    fun lockedChatLeavesTheInboxListAndRelocksWhenTheAppStops() = runBlocking {
        Phone.install()
        val secret = chat("+15551230702", "secret")
        val open = chat("+15551230703", "open")
        val locked = AndroidLockedChats.get(app)
        assertTrue(locked.setLocked(secret.id, true).await())
        // Only the two chats made here.
        val rows = inbox.observeInbox().first().filter { it.id == secret.id || it.id == open.id }
        // visible drops locked rows, and lockedOnly keeps only those rows.
        assertEquals(listOf(open.id), LockedChatsPolicy.visible(rows, locked.state.value.ids) { it.id }.map { it.id })
        assertEquals(listOf(secret.id), LockedChatsPolicy.lockedOnly(rows, locked.state.value.ids) { it.id }.map { it.id })
        assertTrue(LockedChatsPolicy.showRow(locked.state.value))
        // Unlocked after authentication; the screen going off relocks, and so does the app's stop.
        val activity = org.robolectric.Robolectric.buildActivity(com.renvotro.midnightmessenger.MainActivity::class.java).create().start()
        LockedChatsSession.unlock()
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF))
        // The looper is idled so the screen-off receiver runs before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(LockedChatsSession.unlocked.value)
        LockedChatsSession.unlock()
        activity.stop()
        assertFalse(LockedChatsSession.unlocked.value)
        // The lock stays in storage; only the session was relocked.
        assertEquals(setOf(secret.id), AndroidLockedChats.Storage(app).read().ids)
        // Sets the chat back to unlocked.
        assertTrue(locked.setLocked(secret.id, false).await())
    }

    @Test
    fun savedMessagesAreFiledSearchedRemovedAndRestored() = runBlocking {
        Phone.install()
        val chat = chat("+15551230704", "Gate code 4471", "Bring snacks")
        val messages = inbox.observeMessages(chat.id).first()
        val saved = AndroidSavedMessages.get(app)
        // One reference per message in the chat.
        val refs = messages.map { SavedMessageRef(chat.id, it.id) }
        refs.forEach { assertEquals(SavedChange.SAVED, saved.setSaved(it, true).await()) }
        // The first message goes to IMPORTANT with the note "front door".
        assertEquals(SavedEdit.UPDATED, saved.edit(refs[0], SavedDetails(SavedCollection.IMPORTANT, "front door")).await())
        val items = inbox.observeSavedMessages(saved.state.value.entries.filterKeys { it in refs }).first()
        assertEquals(setOf("Gate code 4471", "Bring snacks"), items.map { it.message!!.body }.toSet())
        val details = saved.state.value.details
        // With the ALL filter and newest-saved sort, only the query and the collection decide what
        // is returned.
        fun find(query: String, collection: SavedCollection? = null) = SavedLibrarySearch.select(items, details, query, collection,
            SavedLibraryFilter.ALL, SavedLibrarySort.SAVED_NEWEST).map { it.message!!.body }
        // "door" matches the note, not the message body.
        assertEquals(listOf("Gate code 4471"), find("door"))
        assertEquals(listOf("Gate code 4471"), find("", SavedCollection.IMPORTANT))
        // Upper-case "SNACK" finds "Bring snacks".
        assertEquals(listOf("Bring snacks"), find("SNACK"))
        // The returned removal is what restore takes to bring the batch back.
        val removal = saved.removeBatch(refs.toSet()).await()!!
        assertTrue(saved.state.value.entries.keys.none { it in refs })
        assertEquals(SavedChange.SAVED, saved.restore(removal).await())
        // Restore brings back the collection from the details, not just the saved flag.
        assertEquals(SavedCollection.IMPORTANT, saved.state.value.details.getValue(refs[0]).collection)
        assertEquals(refs.toSet(), AndroidSavedMessages.Storage(app).read().keys.filter { it in refs }.toSet())
    }

    @Test
    fun carrierChatLinksToAPrivateAccountOnlyFromWhatWasReviewed() = runBlocking {
        Phone.install()
        val chat = chat("+15551230705", "hello")
        val links = AndroidPrivateChatLinks.get(app)
        // Waits for the stored links to load before the state is read.
        links.retryLoad().join()
        val link = PrivateChatLink("dana_k", "0123456789abcdef0123456789abcdef")
        // The entry this screen saw; change applies only while the current entry still equals it.
        val before = links.state.value.entries[chat.id]
        assertTrue(links.change(chat.id, before, link).await())
        // A second screen that still saw the chat unlinked can't overwrite the link.
        assertFalse(links.change(chat.id, before, PrivateChatLink("someone_else", "fedcba9876543210fedcba9876543210")).await())
        assertEquals(link, AndroidPrivateChatLinks.Storage(app).read()[chat.id])
        // Unlinks by passing the current link as the expected one.
        assertTrue(links.change(chat.id, link, null).await())
    }
}
