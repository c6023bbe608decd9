package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.DraftSync
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat-scoped draft sync: what you were writing to a chat is mirrored to your own other
 * devices. Drafts are kept in memory and in a small encrypted file in the no-backup files
 * directory, sealed with a dedicated AndroidInboxCipher key.
 *
 * A single switch controls syncing: when off, local edits are still stored but not sent,
 * pending sends are cancelled, and incoming peer drafts are ignored. Conflicts are resolved
 * by [DraftSync.apply] using each draft's stamp; an applied peer draft may raise a note.
 */
object ChatDraftSync {

    /** One chat's synced draft, stamped so divergent edits can be resolved. */
    data class Draft(
        val text: String,
        val cursor: Int?,
        val replyAuthor: String?,
        val replyAt: Long?,
        val stamp: DraftSync.Stamp,
    )

    /** Emitted after a peer draft was applied; [note] asks the UI to show an undoable note. */
    class Update(val chat: String, val draft: Draft, val previous: Draft?, val note: Boolean)

    /**
     * Renaming these keys or the file name abandons existing saved data.
     */
    private const val PREFS = "draft_sync_v1"
    private const val KEY_ON = "on"
    const val FILE = "chat-drafts-v1.enc"

    /** The chat currently on screen (if any). */
    @Volatile
    var openChat: String? = null

    /**
     * Sync defaults to on until switched off.
     */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, true)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply()
        if (!on) {
            synchronized(this) {
                pending.values.forEach { it.cancel() }
                pending.clear()
            }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var store: File? = null

    // LinkedHashMap = insertion order = recency (put() re-inserts on every write), so the
    // oldest draft is the first key; guarded by this lock, snapshots are taken under it.
    private val drafts = LinkedHashMap<String, Draft>()

    /** Trailing 1500 ms debouncers keyed by chat: sync fires only after typing pauses. */
    private val pending = HashMap<String, Job>()
    private var writeJob: Job? = null
    private val mutableUpdates = MutableSharedFlow<Update>(extraBufferCapacity = 16)
    val updates: SharedFlow<Update> = mutableUpdates

    // Lazy, so the keystore-backed cipher is only built when first needed.
    private val cipher by lazy { AndroidInboxCipher("midnight_select_chat_drafts_v1") }

    /** Load once, best effort: a missing or unreadable file is an empty journal. */
    fun install(context: Context) {
        // Called once per process. Store is set before loading so edits made meanwhile still
        // persist.
        if (store != null) return
        val file = File(context.applicationContext.noBackupFilesDir, FILE)
        store = file
        scope.launch {
            val loaded = runCatching {
                if (!file.exists()) {
                    emptyMap<String, Draft>()
                } else {
                    val bytes = file.readBytes()
                    // Rejects an empty file or one over 4 MiB (4 × 1024 × 1024 bytes) before
                    // decrypting. The failure falls through to the empty default.
                    require(bytes.size in 1..4_194_304)
                    decode(cipher.decrypt(bytes))
                }
            }.getOrDefault(emptyMap())
            synchronized(this@ChatDraftSync) {
                // Drafts edited before loading finished win over their stored copies.
                // Stored drafts go in as oldest, ahead of the edits made while loading.
                val merged = LinkedHashMap(loaded.filterKeys { !drafts.containsKey(it) })
                merged.putAll(drafts)
                drafts.clear()
                drafts.putAll(merged)
                while (drafts.size > 200) drafts.remove(drafts.keys.first())
            }
        }
    }

    @Synchronized
    fun textFor(chat: String): String? = drafts[chat]?.text?.takeIf { it.isNotBlank() }

    @Synchronized
    fun current(chat: String): Draft? = drafts[chat]

    /**
     * A local composer edit: store it, then mirror it to the other devices after the
     * trailing pause. Fire-and-forget: a failed send is ignored. Dropped on an invalid
     * chat, no change, or nothing to clear; stored but not sent while sync is off.
     */
    fun edited(context: Context, chat: String, text: String, cursor: Int?, replyAuthor: String?, replyAt: Long?) {
        if (!DraftSync.validChat(chat)) return
        // Cursor is clamped to the truncated text. For example, 5000 chars with cursor 4500 keeps
        // 4000 chars and cursor 4000. replyAt is dropped without an author.
        val fresh = Draft(
            text.take(4000),
            cursor?.coerceIn(0, text.take(4000).length),
            replyAuthor,
            replyAt.takeIf { replyAuthor != null },
            DraftSync.Stamp(System.currentTimeMillis(), SignalMessaging.draftDeviceId()),
        )
        synchronized(this) {
            val old = drafts[chat]
            // Empty text and no reply with nothing stored leaves nothing to clear.
            if (old == null && fresh.text.isEmpty() && fresh.replyAt == null) return
            // Data class equality can't be used because every call mints a new stamp. Only text,
            // cursor and replyAt are compared.
            if (old != null && old.text == fresh.text && old.cursor == fresh.cursor && old.replyAt == fresh.replyAt) return
            put(chat, fresh)
        }
        if (!enabled(context)) return // stored locally, not published
        val appContext = context.applicationContext
        synchronized(this) {
            // Restarts the pause, so only the last edit within 1500 ms is sent.
            pending.remove(chat)?.cancel()
            pending[chat] = scope.launch {
                delay(1500L)
                // Re-read at send time so the newest stored draft goes out. If clear() emptied the
                // map, nothing is sent.
                val now = synchronized(this@ChatDraftSync) { drafts[chat] } ?: return@launch
                runCatching {
                    SignalMessaging.sendDraft(
                        appContext,
                        ChatPayload.DraftSync(
                            chat, now.text, now.cursor, now.replyAuthor, now.replyAt,
                            now.stamp.edited, now.stamp.device, System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }
    }

    /** Fold a batch of peer draft updates; each accepted one is emitted on [updates]. */
    fun received(context: Context, incoming: List<ChatPayload.DraftSync>) {
        if (incoming.isEmpty() || !enabled(context)) return
        val now = System.currentTimeMillis()
        for (payload in incoming) {
            var emit: Update? = null
            synchronized(this) {
                val old = drafts[payload.chat]
                val verdict = DraftSync.apply(
                    payload.stamp,
                    payload.text, old?.stamp, old?.text.orEmpty(), openChat == payload.chat, now,
                )
                // Leaves only the locked block; the loop moves on to the next payload with emit
                // still null.
                if (verdict == DraftSync.Apply.IGNORE) return@synchronized
                val fresh = Draft(payload.text, payload.cursor, payload.replyAuthor, payload.replyAt,
                    payload.stamp)
                put(payload.chat, fresh)
                // The peer draft is now stored. A still-pending local send would re-read it and
                // echo it back, so it is cancelled.
                pending.remove(payload.chat)?.cancel()
                emit = Update(payload.chat, fresh, old, verdict == DraftSync.Apply.APPLY_WITH_NOTE)
            }
            // Never suspends. If the 16-slot buffer is full with a slow collector, or there are no
            // subscribers, the update is dropped.
            emit?.let { mutableUpdates.tryEmit(it) } // outside the lock
        }
    }

    /** Reverse an applied peer draft: restore the previous draft as a local edit, so it syncs too. */
    fun undo(context: Context, update: Update) {
        // With no previous draft, an empty edit clears the peer text and syncs that clearing.
        update.previous?.let { edited(context, update.chat, it.text, it.cursor, it.replyAuthor, it.replyAt) }
            ?: edited(context, update.chat, "", null, null, null)
    }

    private fun put(chat: String, draft: Draft) {
        // Re-inserting an existing key keeps its old position, so remove first to move the chat to
        // the newest end.
        drafts.remove(chat)
        drafts[chat] = draft
        while (drafts.size > 200) drafts.remove(drafts.keys.first())
        // Callers hold the lock, which also guards writeJob.
        persistSoon()
    }

    private fun persistSoon() {
        val file = store ?: return
        // Coalesces bursts of writes into one 400 ms trailing write.
        writeJob?.cancel()
        writeJob = scope.launch {
            delay(400)
            val snapshot = synchronized(this@ChatDraftSync) {
                // Empty drafts with no reply stay in memory but are not written to the file.
                drafts.filterValues { it.text.isNotEmpty() || it.replyAt != null }.toMap()
            }
            runCatching {
                if (snapshot.isEmpty()) {
                    file.delete()
                } else {
                    val sealed = cipher.encrypt(encode(snapshot))
                    // Write to a temp file and rename, so a failed write leaves the previous file
                    // intact.
                    val tmp = File(file.parentFile, "$FILE.tmp")
                    try {
                        tmp.writeBytes(sealed)
                        // Some filesystems refuse to rename over an existing file; delete the
                        // target and retry.
                        if (!tmp.renameTo(file)) {
                            file.delete()
                            tmp.renameTo(file)
                        }
                    } finally {
                        // After a successful rename, deleting the temp file finds nothing.
                        sealed.fill(0)
                        tmp.delete()
                    }
                }
            }
        }
    }

    /** Wipe-all: cancel the writers, empty the memory, delete the file. */
    @Synchronized
    fun clear() {
        pending.values.forEach { it.cancel() }
        pending.clear()
        drafts.clear()
        writeJob?.cancel()
        store?.let { runCatching { it.delete() } }
    }

    // ---- persistence codec: one JSON array; decode reads at most 200 entries ----

    internal fun encode(all: Map<String, Draft>): String {
        val array = JSONArray()
        for ((chat, d) in all) {
            val obj = JSONObject().put("c", chat).put("t", d.text).put("e", d.stamp.edited).put("d", d.stamp.device)
            d.cursor?.let { obj.put("k", it) }
            d.replyAuthor?.let { obj.put("ra", it) }
            d.replyAt?.let { obj.put("rt", it) }
            array.put(obj)
        }
        return array.toString()
    }

    internal fun decode(json: String): Map<String, Draft> {
        val out = LinkedHashMap<String, Draft>()
        val array = JSONArray(json)
        for (i in 0 until array.length().coerceAtMost(200)) {
            val obj = array.optJSONObject(i) ?: continue
            val chat = obj.optString("c")
            if (!DraftSync.validChat(chat)) continue
            val text = obj.optString("t").take(4000)
            // An empty author counts as absent. rt is kept only with an author, matching edited().
            val replyAuthor = obj.optString("ra").ifEmpty { null }
            out[chat] = Draft(
                text,
                if (obj.has("k")) obj.optInt("k").coerceIn(0, text.length) else null,
                replyAuthor,
                if (replyAuthor != null && obj.has("rt")) obj.optLong("rt") else null,
                DraftSync.Stamp(obj.optLong("e"), obj.optInt("d")),
            )
        }
        return out
    }
}
