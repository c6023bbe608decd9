/*
 * Process-wide text-draft repository that stores drafts encrypted under their own key alias in a
 * no-backup directory, with writes running on an IO scope.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Private so that instances come only from get.
 */
class ChatDrafts private constructor(context: Context) :
    TextDraftRepository(
        storage = EncryptedTextDraftStorage(
            directory = File(context.noBackupFilesDir, "chat-text-drafts"),
            cipher = AndroidInboxCipher(KEY_ALIAS),
        ),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    ) {

    companion object {
        const val MAX_TEXT = 10_000
        private const val KEY_ALIAS = "midnight_select_text_drafts_v1"

        @Volatile
        private var instance: ChatDrafts? = null

        /**
         * Double-checked locking builds at most one instance, from the application context.
         */
        fun get(context: Context): ChatDrafts =
            instance ?: synchronized(this) {
                instance ?: ChatDrafts(context.applicationContext).also { instance = it }
            }
    }
}
