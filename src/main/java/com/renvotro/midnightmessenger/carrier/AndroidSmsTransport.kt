package com.renvotro.midnightmessenger.carrier

import android.content.Context
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends invitation texts, one ordinary SMS per person, each kept in that person's conversation. */
object AndroidSmsTransport {
    /** The line and part count the invitation would go out with; throws SmsPreflightException. */
    suspend fun planInviteSend(context: Context, body: String): SmsSendPlan = withContext(Dispatchers.IO) {
        AndroidSmsPlanning.prepare(context.applicationContext, body, null)
    }

    /**
     * Sends body to each recipient on the reviewed plan's line and returns the names of those it
     * could not be handed to; a changed line or part count fails that send.
     */
    suspend fun sendInvites(
        context: Context,
        recipients: List<ContactBook.InviteRecipient>,
        body: String,
        plan: SmsSendPlan,
    ): List<String> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val sender = AndroidSmsSender(
            appContext,
            UnifiedConversationRepository(EncryptedInboxDatabase.get(appContext).inboxDao(), AndroidInboxCipher()),
        )
        recipients.filterNot { recipient ->
            try {
                val conversation = NewSmsConversation.open(appContext, recipient.number, recipient.name)
                sender.send(
                    OutgoingSmsRequest(
                        conversation.id,
                        recipient.number,
                        body,
                        plan.subscriptionId,
                        plan.partCount,
                        plan.usesPhoneDefault,
                    ),
                ).isSuccess
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                false
            }
        }.map { it.name }
    }
}
