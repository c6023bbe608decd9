package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ChatExtrasStore {
    private const val FOLDERS = "chat-folders.enc"
    private const val QUEUE = "scheduled-messages.enc"
    private const val MEDIA_DIR = "scheduled-media"

    private const val MAX_PHONE_MEDIA_BYTES = 11 * 1024 * 1024

    private val cipher by lazy { AndroidInboxCipher("midnight_select_chat_extras_v1") }

    private val mutex = Mutex()
    @Volatile
    private var loaded = false
    @Volatile
    private var lastRemoveWasSent = false

    private val mutableFolders = MutableStateFlow(ChatFolders())
    private val mutableQueue = MutableStateFlow(ScheduledQueue())

    val folders: StateFlow<ChatFolders> = mutableFolders
    val queue: StateFlow<ScheduledQueue> = mutableQueue

    private val backOnline = Mutex()
    private val resealing = Mutex()
    private val sending = Mutex()

    /**
     * Files live in noBackupFilesDir, which Android excludes from automatic backup.
     */
    private fun file(context: Context, name: String): AtomicFile =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, name))

    private fun read(context: Context, name: String): String? {
        val file = file(context, name)
        if (!file.baseFile.exists()) return null
        val bytes = file.readFully()
        // Files over 16 MiB (16,777,216 bytes) are rejected with an exception before any
        // decryption is tried.
        require(bytes.size <= 16 * 1024 * 1024)
        return try {
            cipher.decrypt(bytes)
        } finally {
            // The ciphertext buffer is zeroed whether decryption succeeds or throws.
            bytes.fill(0)
        }
    }

    private fun write(context: Context, name: String, value: String) {
        val bytes = cipher.encrypt(value)
        val file = file(context, name)
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (e: Exception) {
            // Discards the partial write so the previous version of the file stays in place, then
            // rethrows to the caller.
            file.failWrite(stream)
            throw e
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Loads the stored files off the main thread.
     */
    suspend fun load(context: Context): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Checked under the lock, so concurrent callers read the files only once.
            if (loaded) return@withLock
            readLocked(context)
            loaded = true
        }
    }

    suspend fun updateFolders(
        context: Context,
        change: (ChatFolders) -> ChatFolders,
    ): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // While a reseal holds its lock, updates are refused and false is returned without
            // calling change or writing.
            if (resealing.isLocked) {
                return@withLock false
            }

            // The change runs inside the mutex, so concurrent updates apply one after another and
            // none is lost.
            mutableFolders.value = change(mutableFolders.value)
            write(context, FOLDERS, mutableFolders.value.encode())
            true
        }
    }

    suspend fun updateQueue(
        context: Context,
        change: (ScheduledQueue) -> ScheduledQueue,
    ): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (resealing.isLocked) {
                return@withLock false
            }

            mutableQueue.value = change(mutableQueue.value)
            write(context, QUEUE, mutableQueue.value.encode())
            true
        }
    }

    private fun mediaDir(context: Context): File =
        File(context.applicationContext.noBackupFilesDir, MEDIA_DIR)

    /**
     * Whether the relay holds this account's schedules, cached for an
     * hour.
     */
    @Volatile
    var relayHolds: Boolean? = null
        private set

    /**
     * Which scheduling side-paths the relay does.
     */
    @Volatile
    var relayFeatures = RelayClient.ScheduleFeatures.NONE
        private set
    @Volatile
    private var relayCheckedAt = 0L

    suspend fun checkRelay(context: Context): Boolean? {
        // Cached for an hour.
        if (relayHolds != null && System.currentTimeMillis() - relayCheckedAt < 3_600_000L) {
            return relayHolds
        }

        when (val schedules = SignalMessaging.relaySchedules(context)) {
            is SignalMessaging.RelaySchedules.Items -> {
                relayHolds = true
                relayFeatures = schedules.features
                relayCheckedAt = System.currentTimeMillis()
            }

            SignalMessaging.RelaySchedules.Unsupported -> {
                relayHolds = false
                relayFeatures = RelayClient.ScheduleFeatures.NONE
                relayCheckedAt = System.currentTimeMillis()
            }

            // Keep what was last known.
            SignalMessaging.RelaySchedules.Unavailable -> Unit
        }

        // Stays null until the relay has answered once with Items or Unsupported.
        return relayHolds
    }

    /**
     * Whether this send can be held on the relay while the phone is off.
     */
    fun relayEligible(conversationId: String, photo: Boolean): Boolean {
        // A "group:" prefix marks a group; a conversation whose id equals the own account id is
        // the self chat.
        return ScheduledQueue.relayCanHold(
            conversationId.startsWith("group:"),
            conversationId == SignalMessaging.myAccountId(),
            photo,
            relayFeatures.fanout,
            relayFeatures.attachments,
        )
    }

}
