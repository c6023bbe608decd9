/*
 * Each action runs off the main thread. onReceive reads the conversation id and calls goAsync so
 * the broadcast can outlive the method, then launches a coroutine on an IO scope. That coroutine
 * loads SignalMessaging before asking whether the id is a group, sends any typed reply, marks the
 * conversation, cancels its notification through CarMessaging and finally releases the pending
 * result.
 */
package com.renvotro.midnightmessenger.signal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the Reply and Mark-as-read actions of a conversation notification.
 * The conversation id comes from the intent; a group conversation is sent to
 * and cleared as a group, anything else as a direct conversation.
 */
class CarMessagingReceiver : BroadcastReceiver() {

    /**
     * SupervisorJob keeps one failed launch from cancelling this scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the extra returns before goAsync, so no pending result is left open.
        val convo = intent.getStringExtra("conversation") ?: return
        val appCtx = context.applicationContext
        // The PendingResult must be finished once, which the finally block below guarantees even
        // when a call throws.
        val pending = goAsync()
        scope.launch {
            try {
                SignalMessaging.load(appCtx)
                // Only nullness is used: non-null selects the group send and skips markRead.
                val persistAs = SignalMessaging.group(convo)
                when (intent.action) {
                    "com.renvotro.midnightmessenger.CAR_REPLY" -> {
                        // Missing results or blank text give an empty string, e.g. "  hi  "
                        // becomes "hi" and "   " becomes "", which sends nothing but still marks
                        // the conversation.
                        val typed = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence("car_reply")?.toString()?.trim().orEmpty()
                        if (typed.isNotEmpty()) {
                            if (persistAs != null) {
                                // take(4000) cuts longer replies to their first 4000 characters.
                                SignalMessaging.sendGroupText(appCtx, convo, typed.take(4000))
                            } else {
                                SignalMessaging.sendText(appCtx, convo, typed.take(4000))
                            }
                        }
                        // Replying also marks the conversation seen.
                        SignalMessaging.markSeen(appCtx, convo)
                        if (persistAs == null) SignalMessaging.markRead(appCtx, convo)
                    }

                    "com.renvotro.midnightmessenger.CAR_READ" -> {
                        SignalMessaging.markSeen(appCtx, convo)
                        if (persistAs == null) SignalMessaging.markRead(appCtx, convo)
                    }
                }
                // Runs for both actions and for any other action, since the when has no else, but
                // is skipped if an earlier call throws.
                CarMessaging.cancel(appCtx, convo)
            } finally {
                pending.finish()
            }
        }
    }
}
