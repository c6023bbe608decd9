package com.renvotro.midnightmessenger.calling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renvotro.midnightmessenger.signal.SignalCalls

/**
 * The mini player's buttons are broadcast PendingIntents; this receiver acts on
 * SignalCalls directly to mute or hang up.
 */
class CallPipActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, and so is a missing or unknown "what" extra; hangUp gets
        // the application context rather than the receiver's.
        if (intent.action != "app.carriermsg.call.PIP") return
        // The button is told apart by the "what" extra.
        when (intent.getStringExtra("what")) {
            "mute" -> SignalCalls.toggleMute()
            "end" -> SignalCalls.hangUp(context.applicationContext)
        }
    }
}
