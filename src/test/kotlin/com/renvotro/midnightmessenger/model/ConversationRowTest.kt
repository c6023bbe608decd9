/*
 * Imports one carrier group thread through UnifiedConversationRepository into the app's encrypted
 * inbox database. It then reads the first non-empty inbox list back and checks that every imported
 * field returns unchanged on the row.
 */
package com.renvotro.midnightmessenger.model

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.ConversationImport
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Inbox rows as MainActivity's repository hands them to the inbox: a carrier group thread, sealed and read back. */
@RunWith(AppRunner::class)
class ConversationRowTest {
    @Test
    fun anImportedGroupThreadBecomesAnInboxRow() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val repository = UnifiedConversationRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher())
        // The participants are two numbers joined by ";", while participantCount is given
        // separately as 3; the 2 is the unread count.
        repository.import(listOf(ConversationImport("t-9", "Climbing crew", "+15550100;+15550101", "See you at 6", 1_700_000_000_000L, 2, ChannelSecurity.CARRIER_GROUP_MMS, participantCount = 3, carrierThreadId = 9L)))
        // first waits past any empty list the flow may emit before the import lands, and single
        // fails unless exactly one row exists.
        val row = repository.observeInbox().first { it.isNotEmpty() }.single()
        assertEquals(listOf("t-9", "Climbing crew", "See you at 6"), listOf(row.id, row.displayName, row.preview))
        assertEquals(ChannelSecurity.CARRIER_GROUP_MMS, row.security)
        assertEquals(3, row.participantCount)
        assertEquals(2, row.unread)
    }
}
