/*
 * Opens a carrier SMS conversation for a typed phone number on the IO dispatcher. It checks SMS
 * access, normalizes the number, asks the platform for the thread id, and ensures a stored
 * conversation keyed "carrier:<threadId>" with encrypted fields. The UI Conversation is then
 * decrypted from whatever entity the DAO returns.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.provider.Telephony
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.ConversationEntity
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.model.ChannelSecurity
import com.renvotro.midnightmessenger.model.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NewSmsConversation {
    suspend fun open(
        context: Context,
        input: String,
        contactName: String?
    ): Conversation = withContext(Dispatchers.IO) {
        // Failures surface as IllegalStateException or IllegalArgumentException, with messages
        // written for the user.
        check(canReadCarrierMessages(context)) { "Set up SMS access first." }
        val recipient = requireNotNull(SmsRecipient.normalize(input)) {
            "Enter one valid phone number."
        }
        val threadId = Telephony.Threads.getOrCreateThreadId(context, recipient)
        check(threadId > 0) { "Could not create this conversation." }
        val codec = AndroidInboxCipher()
        val database = EncryptedInboxDatabase.get(context).inboxDao()
        // The display name is contactName cut to 100 characters, or the normalized number when
        // that is null or blank; for example, null gives "", which falls back to recipient.
        val entity = database.ensureCarrierConversation(
            ConversationEntity(
                "carrier:$threadId",
                ChannelSecurity.CARRIER_SMS.name,
                codec.encrypt(contactName.orEmpty().take(100).ifBlank { recipient }),
                codec.encrypt(recipient),
                codec.encrypt(""),
                null,
                System.currentTimeMillis(),
                0,
                1,
                false,
                threadId
            )
        )
        // Time is the fixed label "Now", not formatted from the stored timestamp.
        Conversation(
            id = entity.id,
            displayName = codec.decrypt(entity.displayNameEncrypted),
            address = codec.decrypt(entity.addressEncrypted),
            preview = codec.decrypt(entity.previewEncrypted),
            time = "Now",
            unread = entity.unreadCount,
            security = ChannelSecurity.valueOf(entity.channel),
            participantCount = entity.participantCount
        )
    }
}
