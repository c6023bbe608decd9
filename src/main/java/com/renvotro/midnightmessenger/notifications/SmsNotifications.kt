/*
 * Posts a generic new-text notification for a carrier SMS thread once every gate passes, and
 * clears such alerts when a conversation is opened or alerts are turned off. post moves to the IO
 * dispatcher and hands postAllowed to withAlertsAllowed. postAllowed checks the opt-in flag,
 * Android readiness, visibility and quiet hours, and records each skip or post with
 * AndroidSmsReliability. Alerts use the tag "carrier:<threadId>" with the fixed ID 1, so each
 * thread shows at most one and a repost replaces it. Screens report what they show through enter
 * and leave, which update a map guarded by the object's lock.
 */
package com.renvotro.midnightmessenger.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.carrier.AndroidSmsReliability
import com.renvotro.midnightmessenger.carrier.SmsReliabilityEvent
import com.renvotro.midnightmessenger.i18n.AppLanguage

import com.renvotro.midnightmessenger.data.AndroidChatOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SmsNotifications {
    const val CHANNEL = "carrier_sms_private_v1"
    private const val NOTIFICATION_ID = 1
    /**
     * The key is a caller-supplied token, so two screens showing the same conversation are tracked
     * separately. A value only matches posted alerts when it uses the "carrier:<threadId>" form.
     */
    private val visible = mutableMapOf<Any, String>()

    private fun preferences(context: Context) = context.applicationContext
        .getSharedPreferences("sms_alerts", Context.MODE_PRIVATE)

    fun optedIn(context: Context): Boolean = preferences(context).getBoolean("enabled", false)

    fun systemAllowed(context: Context): Boolean = runCatching {
        AndroidSmsAlertReadiness.read(context).systemAllowed
    }.getOrDefault(false)

    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean) {
        // The channel is created before the flag is saved, so if ensureChannel throws, the stored
        // flag stays unchanged.
        if (enabled) ensureChannel(context)
        preferences(context).edit().putBoolean("enabled", enabled).apply()
        if (!enabled) {
            // Clear any SMS alerts still showing once alerts are turned off.
            context.getSystemService(NotificationManager::class.java)?.let { manager ->
                manager.activeNotifications
                    .filter { it.notification.channelId == CHANNEL }
                    .forEach { manager.cancel(it.tag, it.id) }
            }
        }
    }

    /**
     * This runs on every post as well as on enable. Creating an existing channel ID again updates
     * its localized name and description, while Android keeps the user's importance and sound
     * choices.
     */
    fun ensureChannel(context: Context) {
        val localized = AppLanguage.localized(context)
        val manager = requireNotNull(context.getSystemService(NotificationManager::class.java))
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                localized.getString(R.string.notif_text_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = localized.getString(
                    R.string.notif_text_channel_description
                )
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        )
    }

    @Synchronized
    fun enter(context: Context, token: Any, conversationId: String) {
        visible[token] = conversationId
        cancel(context, conversationId)
    }

    @Synchronized
    fun leave(token: Any) { visible.remove(token) }

    /**
     * This returns true while any token still shows the ID, so the conversation becomes alertable
     * again only after every screen showing it has called leave.
     */
    @Synchronized
    fun isVisible(conversationId: String): Boolean = visible.values.any { it == conversationId }

    @Synchronized
    fun cancel(context: Context, conversationId: String) {
        // It cancels by tag with the shared ID 1, so it only removes an alert whose tag equals
        // conversationId, for example "carrier:42" for thread 42.
        context.getSystemService(NotificationManager::class.java)?.cancel(conversationId, NOTIFICATION_ID)
    }

    suspend fun post(context: Context, threadId: Long): Boolean = withContext(Dispatchers.IO) {
        val key = "carrier:$threadId"
        AndroidChatOptions.get(context).withAlertsAllowed(
            key,
            System::currentTimeMillis
        ) {
            postAllowed(context, threadId)
        }
    }

    /**
     * The object lock is held for the whole check-and-notify sequence, so enter and leave cannot
     * change visibility between the check and notify.
     */
    @Synchronized
    internal fun postAllowed(
        context: Context,
        threadId: Long
    ) {
        val key = "carrier:$threadId"
        // Example: thread 42, shown by a screen registered with "carrier:42", makes isVisible
        // true, so the alert is recorded as skipped.
        if (!SmsNotificationPolicy.shouldPost(
                optedIn(context),
                systemAllowed(context),
                isVisible(key),
                threadId
            )
        ) {
            AndroidSmsReliability.record(
                context,
                SmsReliabilityEvent.ALERT_SKIPPED
            )
            return
        }
        // If the quiet-hours lookup throws, the alert goes ahead as though ALERT had been decided.
        val decision = runCatching {
            AndroidQuietHours.decide(
                context,
                QuietAlertKind.CARRIER_TEXT,
                key,
                null,
                false
            )
        }.getOrDefault(QuietDecision.ALERT)
        if (decision == QuietDecision.HOLD) {
            AndroidSmsReliability.record(
                context,
                SmsReliabilityEvent.ALERT_SKIPPED
            )
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            action = SmsNotificationPolicy.OPEN_ACTION
            data = Uri.parse(SmsNotificationPolicy.uri(threadId))
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        // Every alert uses request code 0, but the thread-specific data URI keeps each thread's
        // PendingIntent distinct, so FLAG_UPDATE_CURRENT only refreshes the intent for the same
        // thread.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        )
        val localized = AppLanguage.localized(context)
        val title = localized.getString(R.string.notif_new_text_title)
        val body = localized.getString(R.string.notif_new_message_body)
        // This is shown instead of the full notification on a secure lock screen and carries the
        // same title and body strings.
        val publicVersion = NotificationCompat.Builder(context, CHANNEL)
            .carrierBrand(context)
            .setContentTitle(title).setContentText(body)
            .build()
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .carrierBrand(context)
            .setContentTitle(title).setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setLocalOnly(true).setContentIntent(contentIntent).setAutoCancel(true).build()
        try {
            manager.notify(key, NOTIFICATION_ID, notification)
            AndroidSmsReliability.record(
                context,
                SmsReliabilityEvent.ALERT_POSTED
            )
        } catch (_: SecurityException) {
            // A SecurityException from notify is logged as a skip instead of propagating to the
            // caller.
            AndroidSmsReliability.record(
                context,
                SmsReliabilityEvent.ALERT_SKIPPED
            )
        }
    }
}
