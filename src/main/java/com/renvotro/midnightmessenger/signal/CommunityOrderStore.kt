/*
 * Keeps an ordered list of community IDs in memory as a StateFlow and mirrors it to an encrypted
 * AtomicFile. load reads and decrypts the file at most once. save normalizes the list, publishes
 * it, then writes or deletes the file. Both run on the IO dispatcher under one mutex, so a load
 * cannot overwrite a newer save.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Persists the community list order, encrypted, in the app's no-backup files directory.
 */
object CommunityOrderStore {
    const val FILE = "community-order.enc"

    /**
     * Set by both load and save; once true, later loads skip the file and never replace a value
     * already published.
     */
    @Volatile private var loaded = false
    private val mutex = Mutex()

    private val cipher: AndroidInboxCipher by lazy {
        AndroidInboxCipher("midnight_select_chat_extras_v1")
    }

    private val state = MutableStateFlow<List<String>>(emptyList())
    val order: StateFlow<List<String>> = state.asStateFlow()

    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE))

    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (loaded) return@withLock
            // Read or decrypt failures are swallowed, leaving the current state in place while
            // still marking the store loaded.
            runCatching {
                val atomic = file(context)
                if (atomic.baseFile.exists()) {
                    val ciphertext = atomic.readFully()
                    try {
                        // Oversized files (over 256 KiB) are ignored.
                        if (ciphertext.size <= 262144) {
                            state.value = CommunityOrder.decode(cipher.decrypt(ciphertext))
                        }
                    } finally {
                        // Wipes the ciphertext buffer whether or not decryption succeeded.
                        ciphertext.fill(0)
                    }
                }
            }
            loaded = true
        }
    }

    suspend fun save(context: Context, ids: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Round-tripping through encode and decode gives the list the same form a later load
            // would read back.
            val normalized = CommunityOrder.decode(CommunityOrder.encode(ids))
            // State is published before the write, so observers see the new order even when the
            // returned Result is a failure.
            state.value = normalized
            loaded = true
            runCatching {
                val atomic = file(context)
                // An empty list deletes the file instead of storing it, which is how erase clears
                // persistence.
                if (normalized.isEmpty()) {
                    atomic.delete()
                } else {
                    val ciphertext = cipher.encrypt(CommunityOrder.encode(normalized))
                    val out = atomic.startWrite()
                    try {
                        try {
                            out.write(ciphertext)
                            atomic.finishWrite(out)
                        } catch (e: Exception) {
                            // failWrite discards the partial write so the previous file stays
                            // intact, and rethrowing turns the error into the returned Result.
                            atomic.failWrite(out)
                            throw e
                        }
                    } finally {
                        ciphertext.fill(0)
                    }
                }
            }
        }
    }

    /** Clears the stored order and deletes the file. */
    suspend fun erase(context: Context): Result<Unit> = save(context, emptyList())
}
