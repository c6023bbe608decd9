package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.signalpilot.FileMessages
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ChatExtrasStore {
    private const val FOLDERS = "chat-folders.enc"
    private const val QUEUE = "scheduled-messages.enc"
    private const val MEDIA_DIR = "scheduled-media"

    private const val MAX_PHONE_MEDIA_BYTES = 11 * 1024 * 1024

    private val cipher by lazy { AndroidInboxCipher("midnight_select_chat_extras_v1") }

    internal val mutex = Mutex()
    @Volatile
    internal var loaded = false
    @Volatile
    var lastRemoveWasSent = false
        private set

    internal val mutableFolders = MutableStateFlow(ChatFolders())
    internal val mutableQueue = MutableStateFlow(ScheduledQueue())

    val folders: StateFlow<ChatFolders> = mutableFolders
    val queue: StateFlow<ScheduledQueue> = mutableQueue

    private val backOnline = Mutex()
    private val resealing = Mutex()
    private val sending = Mutex()

    /**
     * Files live in noBackupFilesDir, which Android excludes from automatic backup.
     */
    internal fun file(context: Context, name: String): AtomicFile =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, name))

    internal fun read(context: Context, name: String): String? {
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

    internal fun write(context: Context, name: String, value: String) {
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
        change: (ChatFolders) -> ChatFolders?,
    ): Boolean = withContext(Dispatchers.IO) {
        // While a reseal holds its lock, updates are refused and false is returned without
        // calling change or writing.
        if (resealing.isLocked) {
            return@withContext false
        }

        // The change runs inside the mutex, so concurrent updates apply one after another and
        // none is lost; a null change writes nothing.
        updateChatFolders(context, change)
    }

    suspend fun updateQueue(
        context: Context,
        change: (ScheduledQueue) -> ScheduledQueue?,
    ): Boolean = withContext(Dispatchers.IO) {
        if (resealing.isLocked) {
            return@withContext false
        }

        updateScheduledQueue(context, change)
    }

    // Reads the stored files; the caller holds the mutex. A missing or unreadable file leaves the
    // current value unchanged.
    private fun readLocked(context: Context) {
        runCatching { read(context, FOLDERS)?.let { ChatFolders.decode(it) } }.getOrNull()
            ?.let { mutableFolders.value = it }
        runCatching { read(context, QUEUE)?.let { ScheduledQueue.decode(it) } }.getOrNull()
            ?.let { mutableQueue.value = it }
    }

    internal fun mediaDir(context: Context): File =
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


    // Sends further ahead than this (30 days) stay on the phone.
    private const val PHONE_MONTH_MS = 30L * 24 * 60 * 60 * 1000

    // Where a scheduleAnywhere request ended up.
    enum class Held { RELAY, PHONE, NOT_SCHEDULED, WHEN_ONLINE }

    // Schedules a send on the relay when it is reachable and takes the chat,
    // otherwise on the phone. A send for when the contact is online is held
    // separately and cannot carry a photo.
    suspend fun scheduleAnywhere(
        context: Context, conversationId: String, text: String, sendAt: Long,
        photo: PreparedMedia? = null, repeat: Repeat? = null, first: Long = sendAt,
    ): Held {
        // A sendAt of -1 means "when the contact is online" rather than a time. That hold cannot
        // carry a photo, so a photo send here is refused rather than moved to the phone.
        if (sendAt == -1L) {
            if (photo != null) return Held.NOT_SCHEDULED
            return if (scheduleWhenOnline(context, conversationId, text)) Held.WHEN_ONLINE else Held.NOT_SCHEDULED
        }
        // A photo send does not repeat.
        val relaySchedule = if (photo == null) repeat else null
        // Only sends within a month, with the relay reachable and the chat
        // eligible, go to the relay.
        if (sendAt <= System.currentTimeMillis() + PHONE_MONTH_MS && checkRelay(context) == true &&
            relayEligible(conversationId, photo != null)) {
            // A "group:" prefix marks a group chat. The rest of the id is the group id.
            val groupId = if (conversationId.startsWith("group:"))
                conversationId.removePrefix("group:") else null
            // The caption is the trimmed text, or null when it is blank. The queue still keeps the
            // untrimmed text.
            val photoCaption = text.trim().takeIf { it.isNotEmpty() }
            val result = when {
                groupId != null && photo != null ->
                    SignalMessaging.scheduleGroupMediaOnRelay(context, groupId, photo, photoCaption, sendAt)
                groupId != null -> SignalMessaging.scheduleGroupOnRelay(context, groupId, text, sendAt)
                photo != null ->
                    SignalMessaging.scheduleMediaOnRelay(context, conversationId, photo, photoCaption, sendAt)
                else -> SignalMessaging.scheduleOnRelay(context, conversationId, text, sendAt)
            }
            when (result) {
                is SignalAccount.ScheduleResult.Held -> {
                    // Record the relay-held send in the local queue.
                    val carried = result.stamp
                    // The queue keeps the sendAt the relay returned, not the one requested, so the
                    // local entry matches what the relay holds.
                    val kept = updateQueue(context) { q -> scheduleAnywhereEntry(
                        q, conversationId, photo, photoCaption, text, result, null, relaySchedule, first,
                    ) }
                    if (kept) return Held.RELAY
                    // The queue could not be updated: withdraw the send from
                    // the relay and drop its carried blob.
                    SignalMessaging.cancelOnRelay(context, result.relayId)
                    SignalMessaging.forgetScheduledBlob(context, carried)
                    return Held.NOT_SCHEDULED
                }
                // The recipient's identity changed: nothing is scheduled.
                is SignalAccount.ScheduleResult.IdentityChanged -> return Held.NOT_SCHEDULED
                // The relay does not take this send: check it again next time.
                SignalAccount.ScheduleResult.Unsupported -> relayCheckedAt = 0
                else -> {}
            }
        }
        // The phone takes the send when it is over a month ahead, the relay is unreachable or
        // ineligible, or the relay answered Unsupported or anything other than Held or
        // IdentityChanged. A photo send still loses its repeat.
        return if (schedule(context, conversationId, text, sendAt, photo, relaySchedule, first)) Held.PHONE else Held.NOT_SCHEDULED
    }

    // Builds the queue entry for a message the relay is holding.
    private fun scheduleAnywhereEntry(
        q: ScheduledQueue,
        conversationId: String,
        media: PreparedMedia?,
        caption: String?,
        text: String,
        result: SignalAccount.ScheduleResult,
        mediaFile: String?,
        repeat: Repeat?,
        first: Long,
    ): ScheduledQueue? {
        // Throws ClassCastException unless the caller passes a Held result; only held messages get
        // a queue entry here.
        val held = result as SignalAccount.ScheduleResult.Held
        // With media the caption becomes the body (null gives "") and text is ignored; the second
        // argument is one minute before now.
        return q.add(
            ScheduledMessage(
                id = UUID.randomUUID().toString(),
                conversationId = conversationId,
                text = if (media != null) caption ?: "" else text,
                sendAt = held.sentAt,
                relayId = held.relayId,
                timer = held.timer,
                mediaFile = mediaFile,
                mime = media?.mime,
                blob = held.stamp,
                repeat = repeat,
                first = if (repeat != null) first else held.sentAt,
            ),
            System.currentTimeMillis() - 60_000L,
        )
    }

    suspend fun scheduleWhenOnline(
        context: Context,
        conversationId: String,
        text: String,
    ): Boolean {
        // Blank text is rejected before the queue is touched.
        if (text.isBlank()) return false
        val now = System.currentTimeMillis()
        return updateQueue(context) { q ->
            q.add(
                ScheduledMessage(
                    id = UUID.randomUUID().toString(),
                    conversationId = conversationId,
                    text = text,
                    sendAt = now,
                    whenOnline = true,
                ),
                now,
            )
        }
    }

    suspend fun sendWhenOnline(context: Context): Int {
        load(context)
        if (queue.value.waitingForConnection().isEmpty()) return 0
        // Only one send pass runs at a time; a concurrent caller just reports how many are still
        // waiting.
        if (!backOnline.tryLock()) return queue.value.waitingForConnection().size
        try {
            // Nothing is sent unless home answered recently; entries stay queued until a later
            // call.
            if (SignalMessaging.homeAnsweredRecently()) {
                sendItems(context, queue.value.waitingForConnection())
            }
        } finally {
            backOnline.unlock()
        }
        // Counts what is still waiting after the send attempt.
        return queue.value.waitingForConnection().size
    }

    suspend fun schedule(
        context: Context,
        conversationId: String,
        text: String,
        sendAt: Long,
        photo: PreparedMedia? = null,
        repeat: Repeat? = null,
        first: Long = sendAt,
    ): Boolean = withContext(Dispatchers.IO) {
        scheduleChatExtra(photo, context, conversationId, text, sendAt, repeat, first)
    }

    suspend fun remove(context: Context, id: String): Boolean {
        val message = queue.value.items.firstOrNull { it.id == id }
        // Reset on every call so the flag describes only this removal.
        lastRemoveWasSent = false
        // Only live relay-held entries need the relay's consent; local or failed ones are removed
        // directly.
        if (message?.relayId != null && !message.failed) {
            when (SignalMessaging.cancelOnRelay(context, message.relayId)) {
                // The relay could not be asked; leave the entry alone.
                null -> return false
                // The relay already delivered it: record it as sent instead of removing it.
                false -> {
                    markSent(context, message, false)
                    lastRemoveWasSent = true
                    return false
                }
                true -> {}
            }
        }
        val mediaFile = message?.mediaFile
        val removed = updateQueue(context) { it.remove(id) }
        // The file is deleted only if the entry was actually removed; the delete result is
        // ignored.
        if (removed && mediaFile != null) {
            withContext(Dispatchers.IO) {
                removeChatMedia(context, mediaFile)
            }
        }
        if (removed && message?.blob != null) {
            SignalMessaging.forgetScheduledBlob(context, message.blob)
        }
        return removed
    }

    suspend fun cancelRelayHeldFor(context: Context, conversationId: String) {
        load(context)
        val held = mutableQueue.value.items.filter {
            it.onRelay && !it.failed && it.conversationId == conversationId
        }
        for (message in held) {
            // Throws if an entry marked onRelay has no relayId.
            when (SignalMessaging.cancelOnRelay(context, message.relayId!!)) {
                // A successful cancel keeps the entry but marks it failed; null leaves it
                // unchanged.
                true -> updateQueue(context) { it.failed(message.id) }
                false -> markSent(context, message, false)
                null -> Unit
            }
        }
    }

  private const val SCHEDULED_MEDIA = "scheduled-media/"


  private fun readPhoto(context: Context, name: String): PreparedMedia? {
    val json = JSONObject(read(context, SCHEDULED_MEDIA + name) ?: return null)
    val bytes = Base64.decode(json.getString("bytes"), Base64.NO_WRAP)
    val thumb = json.optString("thumb").takeIf(
        String::isNotEmpty)?.let { Base64.decode(it, Base64.NO_WRAP) }
    // An unsendable mime type is treated like a missing file.
    val mime = json.getString("mime").takeIf { FileMessages.isSendable(it) }
        ?: return null
    val duration = if (json.has("duration")) json.getLong("duration") else null
    return PreparedMedia(bytes, mime, thumb, duration,
        json.optString("name").ifEmpty { null })
  }

  private suspend fun markSent(come: Context, message: ScheduledMessage,
      continueSeries: Boolean = true) {
    val thread = if (message.isGroup) message.conversationId.removePrefix("group:") else message.conversationId
    SignalMessaging.recordScheduledSent(
        come, thread, message.text, message.sendAt, message.timer, message.blob, message.isGroup)
    // The next occurrence is scheduled only when the queue accepted the sent mark and the series
    // should continue.
    if (!updateQueue(come) { it.sent(message.id) } || !continueSeries) return
    scheduleNext(come, message)
  }

  private suspend fun scheduleNext(context: Context, message: ScheduledMessage) {
    val next = message.nextOccurrence(System.currentTimeMillis()) ?: return

    val held = scheduleAnywhere(context, message.conversationId, message.text, next, repeat = message.repeat, first = message.first)
    // Nothing took the next occurrence, so it is scheduled locally.
    if (held == Held.NOT_SCHEDULED) {
      schedule(context, message.conversationId, message.text, next, repeat = message.repeat, first = message.first)
    }
  }

  /**
   * Hands every due, relay-eligible message to the relay; if the queue entry can no longer be
   * updated, the relay copy is cancelled again.
   */
  private suspend fun promoteRepeats(come: Context) {
    val queue = mutableQueue.value
      .promotable(System.currentTimeMillis())
    if (queue.isEmpty()) return
    if (checkRelay(come) != true) return

    // Re-reads the queue because checkRelay suspends and the queue may change meanwhile; the
    // earlier read only skips the relay check when nothing is due.
    for (message in mutableQueue.value.promotable(System.currentTimeMillis())) {
      if (!relayEligible(message.conversationId, photo = false)) continue
      val group = message.conversationId.takeIf { it.startsWith("group:") }?.removePrefix("group:")
      val outcome = (if (group != null) {
          SignalMessaging.scheduleGroupOnRelay(come, group,
              message.text, message.sendAt)
        } else {
          SignalMessaging.scheduleOnRelay(come, message.conversationId, message.text, message.sendAt)
        }) as? SignalAccount.ScheduleResult.Held ?: continue
      if (!updateQueue(come) {
            it.update(message.id) { queued -> queued.copy(
              sendAt = outcome.sentAt, relayId = outcome.relayId,
              timer = outcome.timer, stamp = outcome.stamp) }
          }) {
        // The queue entry could not take the relay id, so the relay copy is withdrawn rather than
        // left untracked.
        SignalMessaging.cancelOnRelay(come, outcome.relayId)
      }
    }
  }

    /** Checks every scheduled message still held on the relay and settles it as sent or failed. */
    suspend fun reconcileRelay(context: Context) {
        load(context)
        val relayHeld = mutableQueue.value.items.filter { it.onRelay && !it.failed }
        if (relayHeld.isEmpty()) return
        // Any result other than Items leaves every held message unsettled until the next call.
        val schedules = SignalMessaging.relaySchedules(context) as? SignalMessaging.RelaySchedules.Items
            ?: return
        val now = System.currentTimeMillis()
        for (msg in relayHeld) {
            // A message missing from the relay list passes a null failed flag to relayOutcome.
            val entry = schedules.list.firstOrNull { it.id == msg.relayId }
            when (ScheduledQueue.relayOutcome(msg, entry?.failed, now)) {
                ScheduledQueue.RelayOutcome.SENT -> markSent(context, msg)
                ScheduledQueue.RelayOutcome.FAILED -> updateQueue(context) { it.failed(msg.id) }
                ScheduledQueue.RelayOutcome.WAITING -> Unit
            }
        }
    }

    /**
     * Reseals every relay-held scheduled message for the given [peer].
     * A refusal settles that message as sent.
     */
    suspend fun resealFor(context: Context, peer: String) {
        load(context)
        for (msg in mutableQueue.value.relayHeldFor(peer)) {
            // If relayId is null, this throws and the remaining reseals are skipped.
            val relayId = msg.relayId!!
            val sealed = SignalMessaging.resealOnRelay(
                context, relayId, peer, msg.text, msg.sendAt, msg.timer, msg.blob,
            )
            // Only an explicit false counts as a refusal; a null result leaves the message held on
            // the relay.
            if (sealed == false) markSent(context, msg)
        }
    }

    // Reseals relay-held group messages whose group stamp no longer matches
    // the one they were sealed for, or that `force` names. A pass that finds
    // another one already running returns at once.
    suspend fun resealGroups(context: Context, force: Set<String> = emptySet()) {
        load(context)
        val held = mutableQueue.value.relayHeldGroups()
        if (held.isEmpty()) return
        // Tested after the empty check, so an idle queue never takes the lock. tryLock makes a
        // concurrent call skip rather than wait.
        if (!resealing.tryLock()) return
        val released = mutableListOf<ScheduledMessage>()
        try {
            // Re-read after locking, since the snapshot above may be stale.
            for (message in mutableQueue.value.relayHeldGroups()) {
                val groupId = message.conversationId.removePrefix("group:")
                val freshStamp = SignalMessaging.groupScheduleStamp(context, groupId)
                // A null fresh stamp counts as out of date, so the message is resealed.
                val upToDate = freshStamp != null && freshStamp == message.stamp
                val forced = message.id in force
                if (upToDate && !forced) continue
                val relayId = message.relayId!!
                // A null result leaves the message unchanged for a later pass.
                val fresh = SignalMessaging.resealGroupOnRelay(
                    context, relayId, groupId, message.text, message.sendAt,
                    message.timer, message.blob,
                ) ?: continue
                when (fresh.outcome) {
                    SignalAccount.GroupReseal.RESEALED -> withContext(Dispatchers.IO) {
                        updateScheduledQueue(context) { q ->
                            // Record the stamp the reseal was made for.
                            q.update(message.id) { it.copy(stamp = fresh.stamp) }
                        }
                    }
                    SignalAccount.GroupReseal.RELEASED ->
                        released += message
                    SignalAccount.GroupReseal.CANCELLED -> withContext(Dispatchers.IO) {
                        updateScheduledQueue(context) { it.failed(message.id) }
                    }
                    SignalAccount.GroupReseal.NOT_NOW -> Unit
                }
            }
        } finally {
            // In finally, so a throwing reseal cannot leave the mutex held, which would make every
            // later pass return at once.
            resealing.unlock()
        }
        for (message in released) markSent(context, message)
    }

    // Counts a send to the conversation against its relay-held group messages
    // and reseals the ones the queue hands back.
    suspend fun noteGroupSend(context: Context, conversationId: String) {
        load(context)
        if (mutableQueue.value.relayHeldGroups().none {
                it.conversationId == conversationId
            }
        ) return
        var expired = emptyList<String>()
        // Expired ids leave the update through the captured var, so the reseal runs only after
        // updateQueue returns.
        updateQueue(context) {
            val (next, e) = it.countGroupSend(conversationId)
            expired = e
            next
        }
        if (expired.isNotEmpty()) resealGroups(context, expired.toSet())
    }

    /** Replace the text of a scheduled message, resealing a live relay hold with the new text. */
    suspend fun editText(context: Context, id: String, text: String): Boolean {
        load(context)
        val target = mutableQueue.value.items.firstOrNull { it.id == id } ?: return false
        // An attached blob takes the new text as its caption.
        val sealedBlob = target.blob?.let { SignalAccount.ScheduledBlob.decode(it)?.withCaption(text)?.encode() }
        target.relayId?.let { release ->
            // Only a live, not failed hold is resealed on the relay before the local edit.
            if (!target.failed) {
                if (!target.isGroup) {
                    when (SignalMessaging.resealOnRelay(context, release,
                        target.conversationId, text, target.sendAt, target.timer, sealedBlob)) {
                        true -> { /* swapped below */ }
                        // The relay no longer holds it: drop our copy.
                        false -> {
                            markSent(context, target)
                            return false
                        }
                        // An unknown relay outcome leaves the queue untouched, so the local text
                        // never runs ahead of what the relay holds.
                        null -> return false
                    }
                } else {
                    // The relay call gets the group id without the "group:" prefix.
                    val result = SignalMessaging.resealGroupOnRelay(context, release,
                        target.conversationId.removePrefix("group:"),
                        text, target.sendAt, target.timer, sealedBlob) ?: return false
                    when (result.outcome) {
                        // Swapped atomically below.
                        SignalAccount.GroupReseal.RESEALED -> {
                            // The new stamp is recorded in the same update as the text; the relay
                            // keeps the hold under the same relayId.
                            return updateQueue(context) {
                                val edited = it.editText(id, text)
                                if (edited == null) null
                                else edited.update(id) { entry ->
                                    entry.copy(blob = sealedBlob ?: entry.blob, stamp = result.stamp)
                                }
                            }
                        }
                        // The hold already ended. Drop our copy rather than have it send once more.
                        SignalAccount.GroupReseal.RELEASED -> {
                            markSent(context, target)
                            return false
                        }
                        // A hold we can't spend is as good as dead.
                        SignalAccount.GroupReseal.CANCELLED -> {
                            updateQueue(context) { it.failed(target.id) }
                            return false
                        }
                        SignalAccount.GroupReseal.NOT_NOW -> return false
                    }
                }
            }
        }
        // Reached for entries with no relay hold, for failed holds, and after a successful
        // one-to-one reseal.
        return updateQueue(context) {
            val edited = it.editText(id, text)
            if (edited == null) null
            else if (sealedBlob != null) edited.update(id) { entry -> entry.copy(blob = sealedBlob) }
            else edited
        }
    }

    suspend fun sendDue(context: Context, onlyId: String? = null) {
        load(context)
        // One clock reading serves both the released check and the due check.
        val now = System.currentTimeMillis()
        // Only a full sweep reconciles, reseals and promotes repeats; a single-message send skips them.
        if (onlyId == null && mutableQueue.value.releasedByNow(now).isNotEmpty()) reconcileRelay(context)
        if (onlyId == null && mutableQueue.value.relayHeldGroups().isNotEmpty()) resealGroups(context)
        if (onlyId == null) promoteRepeats(context)
        // Read after the sweep steps so the due list reflects their changes; an onlyId that
        // matches nothing sends nothing.
        val due = mutableQueue.value.let { q ->
            if (onlyId != null) q.items.filter { it.id == onlyId } else q.due(now)
        }
        sendItems(context, due)
        if (onlyId != null) return
        // A full sweep also sends what was waiting for the network.
        sendWhenOnline(context)
    }

    suspend fun erase(context: Context) {
        withContext(Dispatchers.IO) { eraseChatExtras(context) }
    }


    /**
     * Send every message that has come due, one at a time, under a lock so
     * two workers can never post the same row twice.
     *
     * The queue is told whether each send went out or failed; after a
     * successful send the next message is scheduled and this one's stored
     * photo or blob is cleaned up.
     */
    private suspend fun sendItems(context: Context, due: List<ScheduledMessage>) {
        sending.withLock {
            for (message in due) {
                // Re-check under the lock: another worker may have beaten us here.
                if (mutableQueue.value.items.none { it.id == message.id }) continue

                // Drop the server's copy of it first. If that copy can't be
                // cancelled, it is marked sent and ours is not sent as well.
                var item = message
                val savedId = item.relayId
                if (savedId != null) {
                    // A row already marked failed skips the relay cancel and is sent from the
                    // phone with its relay id cleared.
                    if (!item.failed) {
                        val cancelled = SignalMessaging.cancelOnRelay(context, savedId)
                            ?: continue // no answer — try again later
                        if (!cancelled) { markSent(context, item); continue }
                    }
                    item = item.copy(relayId = null)
                }

                val id = item.id
                // Once handed to the send, the message is sent and recorded as one step: a pass
                // cancelled in between (the chats list's effect restarts as the send changes the
                // app's state; WorkManager stops a worker) left it waiting, sent again next pass.
                withContext(NonCancellable) {
                    val outcome = runCatching {
                        val mediaPath = item.mediaFile
                        val blob = item.blob
                        val recipient = item.conversationId
                        // A blank caption becomes null for photo sends; text-only sends still pass the
                        // untrimmed text.
                        val body = item.text.trim().ifEmpty { null }
                        val photo = when {
                            mediaPath != null -> withContext(Dispatchers.IO) { readPhoto(context, mediaPath) }
                            blob != null -> SignalMessaging.scheduledMedia(context, blob)
                            else -> null
                        }
                        // A missing photo counts as an error text, so the row is marked failed rather
                        // than sent without its picture.
                        if (photo == null && (mediaPath != null || blob != null)) {
                            "The photo isn't on this phone anymore."
                        } else {
                            // Recipients prefixed "group:" are group ids; anything else is sent as a
                            // direct conversation.
                            val group = recipient.takeIf { it.startsWith("group:") }?.removePrefix("group:")
                            // Each send returns an error text, or null when it went out.
                            if (photo != null) {
                                if (group != null) SignalMessaging.sendGroupMedia(context, group, photo, body)
                                else SignalMessaging.sendMedia(context, recipient, photo, body)
                            } else {
                                if (group != null) SignalMessaging.sendGroupText(context, group, item.text)
                                else SignalMessaging.sendText(context, recipient, item.text)
                            }
                        }
                    }.getOrElse { "Couldn't send." }

                    val removed = updateQueue(context) { store ->
                        if (outcome == null) store.sent(id) else store.failed(id)
                    }
                    // Cleanup runs only when the queue update reports true and the send went out, so a
                    // failed row keeps its photo or blob for a retry.
                    if (removed && outcome == null) {
                        // Schedule the next message, then clean up what this one kept.
                        scheduleNext(context, item)
                        if (item.mediaFile != null) withContext(Dispatchers.IO) { deleteSentChatMedia(context, item) }
                        item.blob?.let { SignalMessaging.forgetScheduledBlob(context, it) }
                    }
                }
            }
        }
    }
}
