package com.renvotro.midnightmessenger.signal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The "Stop all" action on the live-location notification: ends every live share. */
class LiveLocationStopReceiver : BroadcastReceiver() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != LiveLocationEngine.ACTION_STOP_ALL) return
        val appCtx = context.applicationContext
        // goAsync keeps the broadcast alive until the shares are stopped.
        val pending = goAsync()
        scope.launch {
            try {
                SignalMessaging.load(appCtx)
                LiveLocationEngine.stopAll(appCtx)
            } finally {
                pending.finish()
            }
        }
    }
}
