/*
 * Decides how to alert the user about new chat entries and shows that alert. post asks
 * MessageAlertPolicy to choose nothing, a short tick sound or a full notification. It passes the
 * foreground flag, the visible-screen counter and the time of the last tick, all held in this
 * object. A full notification goes to car messaging when that is active, and otherwise to the
 * system under one fixed id. A running count for it lives in shared preferences and cancel resets
 * it. previewOf asks AlertRules whether to show the chat and message or only a neutral summary,
 * and postTest posts a timed sample under its own id.
 */
package com.renvotro.midnightmessenger.signal

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidLockedChats
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.notifications.AlertRules
import com.renvotro.midnightmessenger.notifications.AlertShows
import com.renvotro.midnightmessenger.notifications.MessageAlertPolicy
import com.renvotro.midnightmessenger.notifications.NotificationChoices
import com.renvotro.midnightmessenger.notifications.carrierBrand
import com.renvotro.midnightmessenger.privacy.appLockOnForWidgets
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import java.util.concurrent.atomic.AtomicInteger

object SignalNotifications {
    /**
     * The same id is used to post, to check for an active notification, as the pending intent's
     * request code, and to cancel. Because of this, each new message notification replaces the
     * previous one.
     */
    private const val ID = 4201
    /**
     * A separate id means the sample alert never replaces a message notification and is never
     * counted as one.
     */
    private const val TEST_ID = 4210
    private const val PREFS = "signal_alerts_v1"

    /**
     * Counts overlapping screens, so each enterScreen must be matched by a leaveScreen. For
     * example, two screens entered and one left still leaves 1, and screenVisible stays true.
     */
    private val visibleScreens = AtomicInteger()
    val screenVisible: Boolean
        get() = visibleScreens.get() > 0

    /** Whether the app is in the foreground; a foreground app never gets a full notification. */
    @Volatile
    var appOnScreen: Boolean = false

    fun enterScreen() {
        visibleScreens.incrementAndGet()
    }

    fun leaveScreen() {
        visibleScreens.decrementAndGet()
    }

    /**
     * Creates or looks up the message channel for the default direct-chat sound choice and returns
     * its id.
     */
    fun ensureChannel(context: Context): String =
        MidnightSounds.messageChannel(
            context,
            MidnightSounds.default(context, ChatKind.DIRECT),
        )

    /**
     * With no group id the chat is direct. A group whose lookup reports isCommunity is a
     * community. A group that cannot be found falls back to GROUP.
     */
    fun kindOf(entry: ChatEntry): ChatKind = when {
        entry.groupId == null -> ChatKind.DIRECT
        SignalMessaging.group(entry.groupId)?.isCommunity == true -> ChatKind.COMMUNITY
        else -> ChatKind.GROUP
    }

    /**
     * This key picks the per-conversation sound choice and is matched against the locked-chat ids.
     */
    fun conversationOf(entry: ChatEntry): String = entry.groupId ?: entry.peerAccountId

    /** True only when the system and the app's own setting both allow alerts. */
    fun canAlert(context: Context): Boolean {
        // A missing NotificationManager counts as alerts not allowed.
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return false
        return manager.areNotificationsEnabled() &&
            MidnightSounds.alertsOn(context)
    }

    /**
     * Given latest, the intent carries an action and a "chat" key so MainActivity can open that
     * message. Without it, the intent only brings the app forward.
     */
    private fun openIntent(context: Context, latest: ChatEntry? = null): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (latest != null) {
            intent.action = "com.renvotro.midnightmessenger.OPEN_NEW_MESSAGE"
            intent.putExtra("chat", NewMessageOpen.keyOf(latest))
        }
        // With the same request code on every call, FLAG_UPDATE_CURRENT rewrites the extras of a
        // matching pending intent so it points at the newest chat.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, ID, intent, flags)
    }

    /** Alerts for [alerting] in the way [MessageAlertPolicy] picks for the current screen state. */
    fun post(context: Context, alerting: List<ChatEntry>) {
        // The policy sees the entry count, whether either foreground signal is set, the current
        // time and the time of the last tick.
        when (
            MessageAlertPolicy.how(
                count = alerting.size,
                appOnScreen = appOnScreen || SignalNotifications.screenVisible,
                now = System.currentTimeMillis(),
                lastTick = lastTick,
            )
        ) {
            MessageAlertPolicy.How.NOTHING -> Unit

            // A short sound only, no notification.
            MessageAlertPolicy.How.TICK -> {
                // The time is stored before the sound plays so that the next call to how sees this
                // tick.
                lastTick = System.currentTimeMillis()
                MidnightSounds.tick(context)
            }

            // A full notification; the count carries over while the previous
            // one is still showing and starts fresh otherwise.
            MessageAlertPolicy.How.NOTIFY -> {
                // The order matters. The alert permission is checked first, and then car messaging
                // takes over entirely, so neither the stored count nor the system notification
                // changes while it is active.
                if (!canAlert(context)) return
                if (CarMessaging.active(context)) {
                    CarMessaging.post(context, alerting)
                    return
                }
                val manager = context.getSystemService(NotificationManager::class.java)
                    ?: return
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // If reading active notifications throws, the notification is treated as not
                // showing.
                val tracked = runCatching { manager.activeNotifications.any { it.id == ID } }
                    .getOrDefault(false)
                // For example, a stored 3 with 2 new entries gives 5 if the notification is still
                // showing, but only 2 if the user dismissed it.
                val healed = if (tracked) prefs.getInt("count", 0) else 0
                val count = healed + alerting.size
                prefs.edit().putInt("count", count).apply()

                // alerting must not be empty here, because maxBy throws on an empty list. The
                // newest entry picks the channel, the preview and the chat opened on tap.
                val latest = alerting.maxBy { it.at }
                val channel = MidnightSounds.messageChannel(
                    context,
                    MidnightSounds.choiceFor(context, conversationOf(latest), kindOf(latest)),
                )
                // Strings come from the app-language context, while the builder keeps the original
                // context.
                val notificationContext = AppLanguage.localized(context)
                // count is passed twice: once to choose the plural form and once as the format
                // argument.
                val summary = notificationContext.resources.getQuantityString(
                    R.plurals.notif_new_messages,
                    count,
                    count,
                )
                val neutralBody = notificationContext.getString(R.string.notif_new_message_body)
                val preview = previewOf(context, latest, summary)
                // Without a preview, the title is the count summary and the text is the neutral
                // body. With one, BigTextStyle shows the full text and the public version shows
                // only the neutral form on a secure lock screen.
                val notification = NotificationCompat.Builder(context, channel).carrierBrand(context, true)
                    .setContentTitle(preview?.first ?: summary)
                    .setContentText(preview?.second ?: neutralBody)
                    .apply {
                        if (preview != null) {
                            setStyle(NotificationCompat.BigTextStyle().bigText(preview.second))
                            setPublicVersion(
                                NotificationCompat.Builder(context, channel).carrierBrand(context, true)
                                    .setContentTitle(summary)
                                    .setContentText(neutralBody)
                                    .build(),
                            )
                        }
                    }
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setNumber(count)
                    .setLocalOnly(true)
                    .setContentIntent(openIntent(context, latest))
                    .setAutoCancel(true)
                    .build()
                try {
                    manager.notify(ID, notification)
                } catch (_: SecurityException) {
                    // Notification permission was revoked; skip this alert.
                }
            }
        }
    }

    /**
     * Builds the title and text for a notification about [latest], or returns null
     * when the alert rules hide everything but the neutral summary.
     */
    private fun previewOf(
        context: Context,
        latest: ChatEntry,
        countLine: String,
    ): Pair<String, String>? {
        val conversationId = conversationOf(latest)
        // When the locked-chat state is absent or not ready, lockedKnown is false and locked is
        // false.
        val locked = AndroidLockedChats.peek()
        val lock = locked?.state?.value
        // Only a direct chat whose peer has not been accepted counts as a request.
        val stranger = latest.groupId == null && !SignalMessaging.isAccepted(latest.peerAccountId)
        val shows = AlertRules.shown(
            choice = NotificationChoices.shows(context),
            appLock = appLockOnForWidgets(context),
            lockedKnown = lock?.ready == true,
            locked = lock?.ids?.contains(conversationId) == true,
            request = stranger,
            sealedLetter = latest.isSealedLetter,
            disappearing = latest.expiresAt != null || latest.readTimer > 0,
            viewOnce = latest.isViewOnce,
        )
        // A null return makes post fall back to the summary title and the neutral body.
        if (shows == AlertShows.SEALED) return null
        // An entry without fromAccountId is attributed to the peer.
        val sender = SignalMessaging.displayNameOf(latest.fromAccountId ?: latest.peerAccountId)
        val group = latest.groupId?.let { SignalMessaging.group(it) }
        // Text is used first and the caption second. Either is shown only under NAME_AND_MESSAGE
        // and when not blank. Otherwise the count line stands in as the body.
        val body = (latest.text ?: latest.caption)
            ?.takeIf { shows == AlertShows.NAME_AND_MESSAGE && it.isNotBlank() }
            ?: countLine
        // A group chat is titled with the group name and passes the sender separately. A direct
        // chat, or a group that cannot be found, is titled with the sender and passes no sender.
        return AlertRules.previewLines(
            chatTitle = group?.name ?: sender,
            sender = sender.takeIf { group != null },
            line = body,
        )
    }

    /**
     * Zeroing the stored count makes the next notification start fresh.
     */
    fun cancel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.cancel(ID)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("count", 0).apply()
    }

    /**
     * Posts a sample alert on the channel for [choice]. It opens no chat and
     * times out on its own. Returns whether it was posted; false when
     * notifications are disabled or posting failed.
     */
    fun postTest(context: Context, choice: SoundChoice): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return false
        // Unlike post, only the system switch is checked here, not the app's own alert setting.
        if (!manager.areNotificationsEnabled()) return false
        val channel = MidnightSounds.messageChannel(context, choice)
        val notificationContext = AppLanguage.localized(context)
        val notification = NotificationCompat.Builder(context, channel).carrierBrand(context, true)
            .setContentTitle(notificationContext.getString(R.string.notif_test_alert_title))
            .setContentText(notificationContext.getString(R.string.notif_test_alert_body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setLocalOnly(true)
            .setAutoCancel(true)
            .setTimeoutAfter(15_000)
            .setContentIntent(openIntent(context))
            .build()
        // runCatching turns any failure, SecurityException included, into false.
        return runCatching { manager.notify(TEST_ID, notification) }.isSuccess
    }

    /** Wall-clock millis of the last tick; kept in memory only, so it starts at 0. */
    @Volatile
    private var lastTick = 0L
}
