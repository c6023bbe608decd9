/*
 * Runs the inbox DAO's platform MMS expiry for one conversation on the IO dispatcher, with a
 * cutoff 30 minutes (1,800,000 ms) before mmsNow.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.model.Conversation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun expireOldMms(context: Context, conversation: Conversation, mmsNow: Long) {
    withContext(Dispatchers.IO) {
        // Any failure is swallowed, so the caller gets no result.
        runCatching {
            EncryptedInboxDatabase.get(context).inboxDao()
                .expirePlatformMms(conversation.id, mmsNow - 30 * 60_000L)
        }
    }
}
