package com.renvotro.midnightmessenger.signal

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.edit
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.notifications.carrierBrand
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * Message from the car's screen — Android Auto renders a notification's
 * [MessagingStyle] as a card, and its voice button dictates into [ACTION_REPLY].
 * Off by default.
 *
 * Notifications keyed by conversation and re-posted in place: one live card per chat, so
 * a sweep burst updates rather than stacking.
 */
object CarMessaging {

    private const val PREFS = "signal_alerts_v1"
    private const val KEY = "car_alerts"

    // Car notification ids occupy BASE_ID until BASE_ID + 1000.
    private const val BASE_ID = 7000
    private const val MAX_CHATS = 4
    private const val MAX_MESSAGES = 6

    const val ACTION_REPLY = "com.renvotro.midnightmessenger.CAR_REPLY"
    const val ACTION_READ = "com.renvotro.midnightmessenger.CAR_READ"
    const val REPLY_KEY = "car_reply"
    /** Extra on both actions: the conversation key. */
    const val EXTRA_CONVERSATION = "conversation"

    // ===== opt-in + the floor =====

    /** Read fresh on each call, not cached. */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putBoolean(KEY, on)
        }
        // Turning the option off also removes cards already posted.
        if (!on) cancelAll(context)
    }

    /** true when the UI mode type is UI_MODE_TYPE_CAR. */
    fun inCar(context: Context): Boolean = runCatching {
        // A missing service or a thrown error both count as not in a car.
        context.getSystemService(UiModeManager::class.java)?.currentModeType ==
            Configuration.UI_MODE_TYPE_CAR
    }.getOrDefault(false)

    /** Opted in AND actually in a car. */
    fun active(context: Context): Boolean = enabled(context) && inCar(context)

    /**
     * Masking the sign bit keeps the remainder in 0..999, so ids stay in 7000..7999. Two
     * conversations whose hashes collide share one id and replace each other's card.
     */
    fun idFor(conversation: String): Int = BASE_ID + (conversation.hashCode() and 0x7fffffff) % 1000

    // ===== posting: one notification per conversation, MessagingStyle =====

    fun post(context: Context, alerting: List<ChatEntry>) {
        // Without a NotificationManager nothing is posted.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val words = AppLanguage.localized(context)
        val me = Person.Builder().setName(words.getString(R.string.car_me)).setKey("me").build()

        // LinkedHashMap keeps the order conversations arrived in; the most recent ones win.
        val byConversation = LinkedHashMap<String, MutableList<ChatEntry>>()
        for (e in alerting) byConversation.getOrPut(SignalNotifications.conversationOf(e)) { mutableListOf() }.add(e)

        // Chats are ranked by their newest entry and only the top four are posted; older chats'
        // existing cards are left as they are.
        for ((conversation, entries) in byConversation.entries
            .sortedByDescending { (_, es) -> es.maxOf { it.at } }
            .take(MAX_CHATS)) {
            // The group comes from the first entry; with no groupId the card is styled as a
            // one-to-one chat.
            val group = entries.first().groupId?.let { SignalMessaging.group(it) }
            val style = MessagingStyle(me)
            if (group != null) style.setConversationTitle(group.name).setGroupConversation(true)
            // Messages go oldest first, capped at the six most recent.
            for (e in entries.sortedBy { it.at }.takeLast(MAX_MESSAGES)) {
                style.addMessage(
                    MessagingStyle.Message(
                        spoken(words, e),
                        e.at,
                        Person.Builder()
                            .setName(SignalMessaging.displayNameOf(e.peerAccountId))
                            .setKey(e.peerAccountId)
                            .build(),
                    )
                )
            }
            // The newest entry's kind chooses the sound channel for the whole card.
            val latest = entries.maxBy { it.at }
            val channelId = MidnightSounds.messageChannel(
                context, MidnightSounds.choiceFor(context, conversation, SignalNotifications.kindOf(latest)),
            )

            // Voice lands as REPLY_KEY remote input; mark-read is an invisible action.
            val replyAction = NotificationCompat.Action.Builder(
                0, words.getString(R.string.car_reply), action(context, ACTION_REPLY, conversation)
            ).addRemoteInput(RemoteInput.Builder(REPLY_KEY).setLabel(words.getString(R.string.car_reply)).build())
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .build()
            // Posted as an invisible action, so the car can mark the chat read without a visible
            // button.
            val readAction = NotificationCompat.Action.Builder(
                0, words.getString(R.string.car_mark_read), action(context, ACTION_READ, conversation)
            ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false)
                .build()

            // Public version is the lock-screen copy: a generic title only.
            val notification = NotificationCompat.Builder(context, channelId).carrierBrand(context, false)
                .setStyle(style)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(
                    NotificationCompat.Builder(context, channelId).carrierBrand(context, false)
                        .setContentTitle(words.getString(R.string.notif_new_message_body))
                        .build()
                )
                .addAction(replyAction)
                .addInvisibleAction(readAction)
                .setAutoCancel(true)
                .build()
            // A failed notify is swallowed so the remaining chats still post.
            runCatching { nm.notify(idFor(conversation), notification) }
        }
    }

    /** The text read out for an entry: its own text, or a generic label for sealed
     * letters and entries without text. */
    private fun spoken(words: Context, e: ChatEntry): String {
        // A sealed letter never has its text read out, even when text is present.
        val text = e.text?.takeIf { it.isNotBlank() && !e.isSealedLetter }
        return text ?: words.getString(if (e.isSealedLetter) R.string.car_sealed_letter else R.string.car_attachment)
    }

    /**
     * The request code mixes action and conversation so each chat's reply and read intents stay
     * distinct. FLAG_UPDATE_CURRENT refreshes extras on repost, and FLAG_MUTABLE lets the system
     * fill in the RemoteInput text.
     */
    private fun action(context: Context, name: String, conversation: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            (name + conversation).hashCode(),
            Intent(context, CarMessagingReceiver::class.java)
                .setAction(name)
                .putExtra(EXTRA_CONVERSATION, conversation),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )

    // ===== clearing =====

    fun cancel(context: Context, conversation: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(idFor(conversation))
    }

    /** Clears only the car notifications (the BASE_ID range). */
    fun cancelAll(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            // Only ids in the range idFor produces are cancelled, leaving the app's other
            // notifications alone; failures are ignored.
            for (n in nm.activeNotifications) if (n.id in BASE_ID until BASE_ID + 1000) nm.cancel(n.id)
        }
    }
}
