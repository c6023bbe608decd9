/*
 * Keeps one process-wide ChatOptionsRepository and stores its chat options as a single encrypted
 * file. get creates the repository lazily with double-checked locking on a volatile field, and the
 * repository shares an IO coroutine scope whose SupervisorJob stops one failed job from cancelling
 * the others. mute saves through the repository, then clears notifications; Storage encodes with
 * ChatOptionsCodec, encrypts with its own AndroidInboxCipher and writes through AtomicFile.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import android.util.AtomicFile

import com.renvotro.midnightmessenger.notifications.SmsNotifications

import java.io.IOException

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

object AndroidChatOptions {
    @Volatile private var instance: ChatOptionsRepository? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The application context is stored, so the singleton never holds an activity.
     */
    fun get(context: Context): ChatOptionsRepository = instance ?: synchronized(this) {
        instance ?: ChatOptionsRepository(Storage(context.applicationContext), scope).also {
            instance = it
        }
    }

    /**
     * Notifications for the chat are cancelled only when the save succeeded and until is later
     * than now; an until at or before the current time is saved without cancelling anything.
     */
    fun mute(
        context: Context,
        id: String,
        until: Long,
        expectedUntil: Long? = null,
    ): Deferred<Boolean> = scope.async {
        val saved = get(context).setMutedUntil(id, until, expectedUntil).await()
        if (saved && until > System.currentTimeMillis()) {
            SmsNotifications.cancel(context, id)
        }
        saved
    }

    class Storage(
        private val file: AtomicFile,
        private val cipher: AndroidInboxCipher,
    ) : ChatOptionsStorage {
        /**
         * The file lives in noBackupFilesDir, and the cipher uses its own key alias instead of the
         * default inbox alias.
         */
        constructor(context: Context) : this(
            AtomicFile(java.io.File(context.noBackupFilesDir, "chat-options.enc")),
            AndroidInboxCipher("midnight_select_chat_options_v1"),
        )

        @Throws(IOException::class)
        override fun read(): Map<String, ChatOptions> {
            // The .bak name is checked too because AtomicFile can read from its backup after an
            // interrupted write; with neither file present, there are no options.
            if (!file.baseFile.exists() && !java.io.File("${file.baseFile.path}.bak").exists()) {
                return emptyMap()
            }
            val encrypted = file.openRead().use { source ->
                val output = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    // Caps the encrypted input at 12_000_128 bytes; larger files throw
                    // IllegalArgumentException.
                    require(output.size() + read <= 12_000_128)
                    output.write(buffer, 0, read)
                }
                // The buffer is zeroed once read, and the finally below zeroes the encrypted bytes
                // even when decrypting or decoding throws.
                buffer.fill(0)
                output.toByteArray()
            }
            return try {
                ChatOptionsCodec.decode(cipher.decrypt(encrypted))
            } finally {
                encrypted.fill(0)
            }
        }

        @Throws(IOException::class)
        override fun write(entries: Map<String, ChatOptions>) {
            val encrypted = cipher.encrypt(ChatOptionsCodec.encode(entries))
            try {
                // If writing or finishing fails, failWrite discards the partial file so the
                // previous one stays in place, and the error is rethrown.
                val output = file.startWrite()
                try {
                    output.write(encrypted)
                    file.finishWrite(output)
                } catch (error: Exception) {
                    file.failWrite(output)
                    throw error
                }
            } finally {
                encrypted.fill(0)
            }
        }
    }
}
