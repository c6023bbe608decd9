/*
 * Keeps one in-memory ReminderBook, loaded lazily from an encrypted file and exposed through a
 * StateFlow. Each mutation hands a pure change to update. Update applies it to the current book,
 * writes the encrypted result, then publishes it and asks ReminderAlarms to arm the next alarm.
 * fireDue is the alarm path: it marks due reminders fired through the same update, and only then
 * posts notifications whose Done and Snooze actions broadcast to ReminderAlarmReceiver. The
 * remaining functions build localized labels for reminders and due times.
 */
package com.renvotro.midnightmessenger.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.text.format.DateFormat
import android.util.AtomicFile
import androidx.core.app.NotificationCompat
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.i18n.AppLanguage
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The encrypted store of reminders, plus the alarms behind it. All
 * changes go through `update`: written to storage first, in-memory
 * state and alarms second.
 */
object AndroidReminders {

    private const val KEY_ALIAS = "midnight_select_reminders_v1"
    private const val FILE = "reminders.enc"
    private const val NOTIFICATION_BASE = 4600
    const val CHANNEL = "reminders_v1"

    /**
     * Null until the first load. After that only load and update set it, so the file is read at
     * most once per process.
     */
    private val flow = MutableStateFlow<ReminderBook?>(null)

    /**
     * Any exception from load is swallowed, so the returned flow may still hold null.
     */
    fun state(context: Context): StateFlow<ReminderBook?> {
        runCatching { load(context) }
        return flow
    }

    @Synchronized
    fun load(context: Context): ReminderBook {
        flow.value?.let { return it }
        // A missing or unreadable file yields an empty ReminderBook. Prune then runs against the
        // current time before the book is cached.
        val loaded = (runCatching { read(context) }.getOrNull() ?: ReminderBook())
            .prune(System.currentTimeMillis())
        flow.value = loaded
        return loaded
    }

    /**
     * Persist, then arm. Returns false with nothing changed when the
     * change rejects the book (IllegalArgumentException) or the write
     * fails.
     */
    @Synchronized
    fun update(context: Context, change: (ReminderBook) -> ReminderBook): Boolean {
        // A change rejects the book by throwing IllegalArgumentException; any other exception
        // propagates to the caller.
        val next = try { change(load(context)) } catch (_: IllegalArgumentException) { return false }
        // The write comes first: if it fails, the flow and the alarm still reflect the old book,
        // so memory never runs ahead of storage.
        val persisted = runCatching { write(context, next) }
        if (persisted.isFailure) return false
        flow.value = next
        // Every successful change re-arms the alarm from the new book.
        ReminderAlarms.schedule(context, next.nextAlarm())
        return true
    }

    fun add(
        context: Context,
        chatId: String,
        group: Boolean,
        message: ReminderMessageRef?,
        dueAt: Long,
    ): Reminder? {
        val reminder = Reminder(newId(), chatId, group, message, dueAt, System.currentTimeMillis())
        // Returns the reminder only when update stored it, otherwise null.
        return reminder.takeIf { update(context) { book -> book.add(reminder) } }
    }

    fun snooze(context: Context, id: String, until: Long): Boolean {
        // The shown notification is cancelled before the update, so it disappears even when the
        // update returns false.
        cancelAlert(context, id)
        return update(context) { it.snooze(id, until) }
    }

    fun markDone(context: Context, id: String): Boolean {
        cancelAlert(context, id)
        return update(context) { it.markDone(id) }
    }

    fun delete(context: Context, id: String): Boolean {
        cancelAlert(context, id)
        return update(context) { it.delete(id) }
    }

    /**
     * Posts every reminder that is due, silently where quiet hours
     * hold it, and re-arms the alarm for the next one.
     */
    @Synchronized
    fun fireDue(context: Context) {
        val book = load(context)
        val now = System.currentTimeMillis()
        val due = book.dueAt(now)
        if (due.isEmpty()) {
            // Nothing due yet: re-arm for the next one.
            ReminderAlarms.schedule(context, book.nextAlarm())
            return
        }
        // If the quiet-hours decision fails, post every due reminder normally.
        val holds = runCatching {
            due.map {
                AndroidQuietHours.decide(context, QuietAlertKind.REMINDER, null, null, false) ==
                    QuietDecision.HOLD
            }
        }.getOrElse { due.map { false } }
        // Example: due [a, b] with holds [false, true] gives silenced {b}, so a fires with sound
        // and b fires silently.
        val silenced = due.filterIndexed { index, _ -> holds[index] }.map { it.id }.toSet()
        // fire is applied twice: once to the audible ids with silent false, then to the held ids
        // with silent true.
        val fired = book.fire(due.filterNot { it.id in silenced }.map { it.id }, now, false)
            .fire(silenced, now, true)
        // The change ignores the reloaded book and stores fired. If the write fails, nothing is
        // posted and the stored book still lists them as due, so the next call tries again.
        if (!update(context) { fired }) return
        due.forEach { post(context, it, silent = it.id in silenced) }
    }

    /**
     * Twelve random bytes, each written as two lowercase hex digits, give a 24-character id.
     */
    private fun newId(): String =
        ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") {
            "%02x".format(it)
        }

    /**
     * floorMod keeps the remainder in 0..999 even for negative hash codes, so slots run from 4600
     * to 5599; a hash of -7 gives 4600 + 993 = 5593.
     */
    private fun notificationId(id: String) = NOTIFICATION_BASE + Math.floorMod(id.hashCode(), 1000)

    fun cancelAlert(context: Context, id: String) {
        context.getSystemService(NotificationManager::class.java)?.cancel(notificationId(id))
    }

    private fun post(context: Context, reminder: Reminder, silent: Boolean) {
        // Does nothing when there is no NotificationManager or when the user has turned off this
        // app's notifications.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (!manager.areNotificationsEnabled()) return
        val text = AppLanguage.localized(context)
        // Creating a channel that already exists is allowed; Android keeps the user's channel
        // settings and only refreshes the name and description.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                text.getString(R.string.notif_reminders_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = text.getString(R.string.notif_reminders_channel_description)
                setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
            },
        )
        val id = notificationId(reminder.id)
        val tap = Intent(context, MainActivity::class.java)
            .setAction("com.renvotro.midnightmessenger.OPEN_REMINDER")
            .putExtra("reminderId", reminder.id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is the notification slot, so each slot keeps its own tap intent, and
        // FLAG_UPDATE_CURRENT refreshes the reminderId extra.
        val tapIntent = PendingIntent.getActivity(
            context, id, tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val body = text.getString(ReminderAlertText.bodyRes(reminder))
        val headline = text.getString(ReminderAlertText.TITLE_RES)
        // This version shows on a secure lock screen: the same headline and body, without actions
        // or a tap intent.
        val public = NotificationCompat.Builder(context, CHANNEL)
            .carrierBrand(context)
            .setContentTitle(headline).setContentText(body).build()
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .carrierBrand(context)
            .setContentTitle(headline).setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setLocalOnly(true) // stays on this device
            .setAutoCancel(true).setSilent(silent)
            .setContentIntent(tapIntent)
            .addAction(
                0,
                text.getString(R.string.action_done),
                postAction(context, id, reminder, "com.renvotro.midnightmessenger.REMINDER_DONE"),
            )
            .addAction(
                0,
                text.getString(R.string.notif_reminder_snooze),
                postAction(context, id, reminder, "com.renvotro.midnightmessenger.REMINDER_SNOOZE"),
            )
            .build()
        // A SecurityException from notify is dropped, so posting never throws from here.
        try {
            manager.notify(id, notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * The request code is id*4 plus the action string's length. The Done and Snooze strings differ
     * in length by two while slots step by four, so every reminder and action pair gets a distinct
     * code.
     */
    private fun postAction(context: Context, id: Int, reminder: Reminder, action: String) =
        PendingIntent.getBroadcast(
            context, id * 4 + action.length,
            Intent(context, ReminderAlarmReceiver::class.java)
                .setAction(action).putExtra("reminderId", reminder.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // --- Labels, in this app's language. ---

    fun choiceLabel(context: Context, choice: ReminderChoice, now: Instant, zone: ZoneId): String =
        AppLanguage.localized(context).getString(
            ReminderTimes.labelRes(choice, now, zone),
        )

    fun display(
        context: Context,
        name: String?,
        group: Boolean,
        locked: Boolean,
        unlocked: Boolean,
        isChatReminder: Boolean,
        snippet: String?,
    ): ReminderDisplay {
        val text = AppLanguage.localized(context)
        // A locked chat that is not unlocked shows only a generic title with no detail, hiding
        // both the name and the snippet.
        if (locked && !unlocked) {
            return ReminderDisplay(text.getString(R.string.notif_reminder_locked_chat), null)
        }
        // A null or blank name falls back to a generic chat or group label.
        val title = name?.takeIf { it.isNotBlank() } ?: text.getString(
            if (group) R.string.notif_reminder_a_group else R.string.notif_reminder_a_chat,
        )
        val detail = when {
            isChatReminder -> text.getString(R.string.notif_reminder_whole_chat)
            // Newlines become spaces and the text is cut at 140 characters.
            snippet != null -> snippet.replace('\n', ' ').take(140)
            else -> text.getString(R.string.notif_reminder_gone)
        }
        return ReminderDisplay(title, detail)
    }

    fun dueLabel(context: Context, at: Instant, now: Instant, zone: ZoneId, exact: Boolean): String {
        val t = AppLanguage.localized(context)
        val locale = t.resources.configuration.locales[0]
        val dueAt = at.atZone(zone)
        val today0 = now.atZone(zone).toLocalDate()
        val date = Date(at.toEpochMilli())
        // The skeleton, "Hm" or "hm", follows the device's 24-hour setting.
        val time = datePattern(locale, zone, if (DateFormat.is24HourFormat(context)) "Hm" else "hm").format(date)
        // Dates are compared as local dates in zone. With now on Monday evening and at on Tuesday
        // morning, the tomorrow string applies; anything more than a day away on either side uses
        // the full-date branch.
        return when (dueAt.toLocalDate()) {
            today0 -> t.getString(
                if (exact) R.string.notif_reminder_due_today else R.string.notif_reminder_due_today_around,
                time,
            )
            today0.plusDays(1) -> t.getString(
                if (exact) R.string.notif_reminder_due_tomorrow else R.string.notif_reminder_due_tomorrow_around,
                time,
            )
            today0.minusDays(1) -> t.getString(
                if (exact) R.string.notif_reminder_due_yesterday else R.string.notif_reminder_due_yesterday_around,
                time,
            )
            else -> t.getString(
                if (exact) R.string.notif_reminder_due_date else R.string.notif_reminder_due_date_around,
                datePattern(
                    locale,
                    zone,
                    if (dueAt.year != today0.year) "EEEMMMdy" else "EEEMMMd",
                ).format(date),
                time,
            )
        }
    }

    /**
     * ICU picks the locale's best pattern for the skeleton, and the formatter uses zone so printed
     * dates match the zone used for comparisons.
     */
    private fun datePattern(locale: Locale, zone: ZoneId, skeleton: String): SimpleDateFormat =
        SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
            .apply { timeZone = TimeZone.getTimeZone(zone.id) }

    // --- Storage. ---

    private fun file(context: Context) = AtomicFile(File(context.noBackupFilesDir, FILE))

    private fun read(context: Context): ReminderBook? {
        val atomic = file(context)
        // AtomicFile can recover from the .bak left by an interrupted write, so null is returned
        // only when neither file exists.
        if (!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) return null
        val stored = atomic.readFully()
        // Over 1 MiB, require throws IllegalArgumentException, which load turns into an empty
        // book.
        require(stored.size <= 1024 * 1024)
        return try {
            ReminderCodec.decode(AndroidInboxCipher(KEY_ALIAS).decrypt(stored))
        } finally {
            // The read buffer is zeroed whether decoding succeeds or throws.
            stored.fill(0)
        }
    }

    private fun write(context: Context, book: ReminderBook) {
        val atomic = file(context)
        // Encoding and encryption happen before the file is opened, so a failure there leaves
        // storage untouched.
        val sealed = AndroidInboxCipher(KEY_ALIAS).encrypt(ReminderCodec.encode(book))
        try {
            val out = atomic.startWrite()
            try {
                out.write(sealed)
                atomic.finishWrite(out)
            } catch (cause: Exception) {
                // failWrite discards the partial new file and keeps the previous contents before
                // the error reaches update.
                atomic.failWrite(out)
                throw cause
            }
        } finally {
            // The encrypted bytes are zeroed once they are written or abandoned.
            sealed.fill(0)
        }
    }
}
