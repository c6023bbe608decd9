package com.renvotro.midnightmessenger.carrier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.renvotro.midnightmessenger.notifications.SmsNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SMS_DELIVER, sent only to the default SMS app: stores the text in the phone's SMS provider,
 * brings its thread into the inbox and alerts for it, recording whether the text was saved.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val appContext = context.applicationContext
        // goAsync keeps the broadcast open until the save and the alert are done.
        val pending = goAsync()
        scope.launch {
            try {
                IncomingSmsPersister.persist(appContext, intent)
                    .onSuccess { payload ->
                        AndroidSmsReliability.record(appContext, SmsReliabilityEvent.INCOMING_SAVED)
                        val threadId = Telephony.Threads.getOrCreateThreadId(appContext, payload.address)
                        CarrierInboxSync.refreshThread(appContext, threadId)
                        runCatching { SmsNotifications.post(appContext, threadId) }
                    }
                    .onFailure { AndroidSmsReliability.record(appContext, SmsReliabilityEvent.INCOMING_FAILED) }
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
