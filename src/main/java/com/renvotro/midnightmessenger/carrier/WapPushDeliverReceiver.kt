package com.renvotro.midnightmessenger.carrier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * WAP_PUSH_DELIVER for MMS, sent only to the default SMS app: hands the MMS notification to
 * PlatformMmsReceiver.capture, which records it, alerts and starts the download.
 */
class WapPushDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION || intent.type != MMS_TYPE) return
        val appContext = context.applicationContext
        val pending = goAsync()
        scope.launch {
            try {
                // A notice that cannot be read or stored is dropped; the carrier's copy stays at the MMSC.
                runCatching { PlatformMmsReceiver.capture(appContext, intent) }
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        const val MMS_TYPE = "application/vnd.wap.mms-message"
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
