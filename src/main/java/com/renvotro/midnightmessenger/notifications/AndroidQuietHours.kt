/*
 * Keeps quiet-hours and Do Not Disturb settings, plus a digest of held-back alerts, in one
 * QuietHoursState that is cached in a StateFlow and persisted encrypted in no-backup storage.
 * Every read goes through load, which fills the cache from disk once, and every change goes
 * through update, which writes and then publishes. decide asks QuietHoursPolicy about each arrival
 * and records held ones in the digest. postDigestIfReady later posts one silent summary of counts
 * and marks it notified. clearDigest resets the digest and removes its banner.
 */
package com.renvotro.midnightmessenger.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.AtomicFile
import androidx.core.app.NotificationCompat
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.i18n.AppLanguage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Quiet hours and Do Not Disturb state, kept encrypted on the device, plus the digest of
 * alerts held back while quiet.
 */
object AndroidQuietHours {
    private const val FILE = "quiet-hours.enc"
    /**
     * read and write both use the cipher key under this alias, so the stored file is tied to it.
     */
    private const val KEY_ALIAS = "midnight_select_quiet_hours_v1"

    /** Separate low-importance channel for the digest, which carries counts only. */
    const val DIGEST_CHANNEL = "quiet_hours_digest_v1"
    /**
     * The digest banner and its PendingIntent request code share this id, so notify and cancel
     * address the same banner.
     */
    private const val DIGEST_ID = 0x113B

    /**
     * Null until the first load; afterwards it holds the latest state, and load returns it without
     * touching disk.
     */
    private val flow = MutableStateFlow<QuietHoursState?>(null)

    fun state(context: Context): StateFlow<QuietHoursState?> {
        // Fills the flow before handing it out, so after this call collectors do not see the
        // initial null.
        load(context)
        return flow
    }

    /**
     * Shares the lock with update, so two first loads cannot both read the file and a load cannot
     * interleave with a write.
     */
    @Synchronized
    fun load(context: Context): QuietHoursState {
        flow.value?.let { return it }
        // A missing file gives null, and any read or decrypt failure is swallowed; both fall back
        // to a default QuietHoursState. That default is cached, so the file is not read again.
        val fresh = runCatching { read(context) }.getOrNull() ?: QuietHoursState()
        flow.value = fresh
        return fresh
    }

    @Synchronized
    fun update(
        context: Context,
        change: (QuietHoursState) -> QuietHoursState,
    ): QuietHoursState {
        // Calling load inside the lock means change always sees the cached state, and the
        // read-modify-write cannot interleave with another update.
        val next = change(load(context))
        // A failed write is ignored, and memory and the flow still move to next, so such a change
        // lasts only until the process ends.
        runCatching { write(context, next) }
        flow.value = next
        return next
    }

    fun setSettings(
        context: Context,
        settings: QuietHoursSettings,
    ): QuietHoursState = update(context) { it.copy(settings = settings) }

    /** True while the schedule or Do Not Disturb is in effect. */
    fun isActive(
        context: Context,
        now: Instant = Instant.now(),
    ): Boolean {
        val settings = load(context).settings
        val zone = ZoneId.systemDefault()
        // Either source alone makes quiet hours active; the schedule is judged in the system zone
        // at call time.
        return QuietHoursSchedule.isActive(settings, now, zone) ||
            DoNotDisturb.isActive(settings, now)
    }

    /** Do Not Disturb alone, ignoring the schedule. */
    fun dndActive(
        context: Context,
        now: Instant = Instant.now(),
    ): Boolean = DoNotDisturb.isActive(load(context).settings, now)

    fun turnOnDnd(
        context: Context,
        length: DoNotDisturb.Length,
    ): QuietHoursState =
        update(context) {
            // Instant.now and the system zone are taken inside the lambda, so the Do Not Disturb
            // window starts when the update runs.
            it.copy(
                settings = DoNotDisturb.turnOn(it.settings, length, Instant.now(), ZoneId.systemDefault()),
            )
        }

    /** Once off, what it held is summed up in the digest. */
    fun turnOffDnd(context: Context): QuietHoursState =
        update(context) { it.copy(settings = DoNotDisturb.turnOff(it.settings)) }.also { postDigestIfReady(context) }

    /** Stores the given favourite accounts, writing only when they changed. */
    fun syncFavourites(
        context: Context,
        accounts: Collection<String>,
    ) {
        // Compares the set normalized by withFavourites with what is stored, so an unchanged list
        // causes no encrypted write.
        val next = DoNotDisturb.withFavourites(load(context).settings, accounts).favouriteAccounts
        if (next != load(context).settings.favouriteAccounts) {
            update(context) { it.copy(settings = it.settings.copy(favouriteAccounts = next)) }
        }
    }

    fun pauseForAnHour(context: Context): QuietHoursState =
        update(context) { it.copy(settings = QuietHoursSchedule.pauseForAnHour(it.settings, Instant.now())) }

    /**
     * Classifies an arrival. A HOLD is recorded in the digest at once.
     */
    fun decide(
        context: Context,
        kind: QuietAlertKind,
        conversationId: String?,
        senderId: String?,
        mentionsMe: Boolean,
    ): QuietDecision {
        // One snapshot feeds both active checks and the policy, so they all judge the same
        // settings.
        val settings0 = load(context)
        val now = Instant.now()
        val scheduled = QuietHoursSchedule.isActive(settings0.settings, now, ZoneId.systemDefault())
        val dnd = DoNotDisturb.isActive(settings0.settings, now)
        val decision = QuietHoursPolicy.decide(settings0.settings, scheduled, dnd, kind, senderId, mentionsMe)
        // Only HOLD is recorded; any other decision leaves the state and the file untouched.
        if (decision == QuietDecision.HOLD) {
            update(context) { it.copy(digest = it.digest.record(kind, conversationId)) }
        }
        return decision
    }

    fun clearDigest(context: Context) {
        update(context) { it.copy(digest = QuietDigest()) }
        // Cancels any posted digest, so a reset count does not stay on screen.
        context.getSystemService(NotificationManager::class.java)?.cancel(DIGEST_ID)
    }

    /**
     * Posts the digest of held alerts at most once, when it is ready.
     */
    fun postDigestIfReady(context: Context) {
        val state = load(context)
        // notified stays true until clearDigest replaces the digest, so repeated calls post at
        // most once per digest.
        if (state.digest.notified) {
            return
        }
        val now = Instant.now()
        if (!state.digestReady(now, ZoneId.systemDefault())) {
            return
        }
        // This is set before the checks that can return early, so a missing manager or disabled
        // notifications still consume the digest instead of posting it later.
        update(context) { it.copy(digest = it.digest.copy(notified = true)) }

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (!manager.areNotificationsEnabled()) {
            return
        }
        val strings = AppLanguage.localized(context)
        // Android allows re-creating an existing channel and updates its name and description, so
        // doing this on every post keeps the texts current.
        manager.createNotificationChannel(
            NotificationChannel(
                DIGEST_CHANNEL,
                strings.getString(R.string.notif_quiet_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = strings.getString(R.string.notif_quiet_channel_description)
                // Private visibility hides the counts on a secure lock screen, matching
                // setVisibility on the builder.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        // Single-top plus clear-top brings an existing MainActivity forward instead of stacking a
        // new one.
        val open =
            PendingIntent.getActivity(
                context,
                DIGEST_ID,
                Intent(context, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val notification =
            NotificationCompat
                .Builder(context, DIGEST_CHANNEL)
                .carrierBrand(context)
                .setContentTitle(strings.getString(R.string.notif_quiet_over_title))
                .setContentText(digestSummary(context, state.digest))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setLocalOnly(true)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build()
        // A SecurityException from notify is dropped; the digest is already marked notified, so
        // nothing retries it.
        try {
            manager.notify(DIGEST_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    /** Built from counts alone. */
    fun digestSummary(
        context: Context,
        digest: QuietDigest,
    ): String {
        val resources = AppLanguage.localized(context).resources
        fun count(
            plural: Int,
            count: Int,
        ) = resources.getQuantityString(plural, count, count)
        // Chats counts distinct conversation ids, and reminders are left out at zero while the
        // other three always appear. For example, 2 chats, 0 community messages, 1 call and 0
        // reminders give three entries.
        val lines =
            listOfNotNull(
                count(R.plurals.notif_quiet_chats, digest.chatIds.size),
                count(R.plurals.notif_quiet_community_messages, digest.communityMessages),
                count(R.plurals.notif_quiet_calls, digest.calls),
                digest.reminders.takeIf { it > 0 }?.let { count(R.plurals.notif_quiet_reminders, it) },
            )
        // The entries are joined with ", " into the one summary string.
        return resources.getString(R.string.notif_quiet_summary, lines.joinToString(", "))
    }

    /**
     * AtomicFile in noBackupFilesDir keeps the state out of backups and replaces it whole on each
     * write.
     */
    private fun file(context: Context): AtomicFile = AtomicFile(File(context.noBackupFilesDir, FILE))

    private fun read(context: Context): QuietHoursState? {
        val store = file(context)
        // An interrupted AtomicFile write can leave only the .bak copy, which readFully restores
        // from, so both files must be missing to mean no state.
        if (!store.baseFile.exists() && !File(store.baseFile.path + ".bak").exists()) {
            return null
        }
        val wrapped = store.readFully()
        // More than 131072 bytes throws, which load treats like any read failure and answers with
        // defaults.
        require(wrapped.size <= 128 * 1024)
        val buffered = wrapped
        return try {
            QuietHoursCodec.decode(AndroidInboxCipher(KEY_ALIAS).decrypt(buffered))
        } finally {
            // The ciphertext buffer is zeroed even when decrypt or decode throws.
            wrapped.fill(0)
        }
    }

    private fun write(
        context: Context,
        state: QuietHoursState,
    ) {
        val store = file(context)
        // The whole encoded state is encrypted, so the file holds ciphertext only.
        val wrapped = AndroidInboxCipher(KEY_ALIAS).encrypt(QuietHoursCodec.encode(state))
        try {
            val out = store.startWrite()
            try {
                out.write(wrapped)
                store.finishWrite(out)
            } catch (failure: Exception) {
                // failWrite discards the partial new file and keeps the previous one; the failure
                // is rethrown to update, which swallows it.
                store.failWrite(out)
                throw failure
            }
        } finally {
            // The ciphertext is zeroed whether or not the write succeeded.
            wrapped.fill(0)
        }
    }
}
