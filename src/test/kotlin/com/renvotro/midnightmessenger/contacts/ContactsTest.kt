package com.renvotro.midnightmessenger.contacts

import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.notifications.AndroidQuietHours
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 28 (the local contact book: a phone sync merged with local edits, favourites, kept encrypted)
 *  and job 30 (the people texted most, from the phone's sent texts). */
@RunWith(AppRunner::class)
class ContactsTest {
    private fun person(lookup: String, name: String, number: String, notes: String = "") =
        BookContact(lookup.hashCode().toLong(), lookup, name, listOf(LabeledValue("Mobile", number)), notes = notes)

    @Test
    fun syncKeepsLocalChoicesAndFavouritesReachQuietHours() = runBlocking {
        val store = ContactBookStore(app)
        val ada = person("lk-ada", "Ada Lovelace", "+15551230801")
        val old = person("lk-old", "Old Friend", "+15551230802")
        store.write(ContactBookSnapshot(listOf(ada, old), 1L, false))
        // The user links Ada to a private account and makes her a favourite; a later phone sync
        // renames her and no longer has the old friend.
        store.update { ContactBook.upsert(it, ada.copy(username = "ada_l", accountId = "0123456789abcdef0123456789abcdef")) }
        store.update { ContactBook.setFavourite(it, "lk-ada", true) }
        val fresh = listOf(person("lk-ada", "Ada King", "+15551230801", notes = "phone note"))
        val merged = store.update { it.with(contacts = ContactBook.mergeSync(it.contacts, fresh)) }
        val kept = merged.contacts.single()
        assertEquals("Ada King", kept.name)
        assertEquals("ada_l", kept.username)
        assertTrue(kept.favourite)
        assertEquals(listOf("Ada King"), ContactBook.search(store.read()!!.contacts, "king").map { it.name })
        assertEquals(setOf("0123456789abcdef0123456789abcdef"), AndroidQuietHours.load(app).settings.favouriteAccounts)
        assertTrue(!String(java.io.File(app.noBackupFilesDir, "contact-book-v1.enc").readBytes(), Charsets.ISO_8859_1).contains("Ada"))
    }

    @Test
    fun aRemovedContactStaysGoneWhenManyWereRemovedBefore() = runBlocking {
        val store = ContactBookStore(app)
        val bob = person("lk-bob", "Bob Stone", "+15551230803")
        val earlier = (1..ContactBook.MAX_HIDDEN).map { "lk-removed-$it" }.toSet()
        store.write(ContactBookSnapshot(listOf(bob), 1L, false, earlier))
        // The user removes Bob, then the phone sync still lists him.
        store.update { ContactBook.remove(it, bob) }
        val merged = store.update { it.with(contacts = ContactBook.mergeSync(it.contacts, listOf(bob), it.hidden)) }
        assertTrue(merged.contacts.isEmpty())
    }

    @Test
    fun frequentPeopleComeFromRecentSentTexts() {
        Phone.install()
        val now = System.currentTimeMillis()
        repeat(3) { Phone.sms("+15551230811", "a", now - it * 60_000L, box = "sent") }
        Phone.sms("+15551230812", "b", now - 1_000L, box = "sent")
        Phone.sms("+15551230813", "c", now - 100L * 24 * 3_600_000L, box = "sent")
        Phone.sms("+15551230814", "incoming", now - 5_000L)
        assertEquals(listOf("+15551230811", "+15551230812"), AndroidFrequentContacts.read(app).map { it.number })
    }
}
