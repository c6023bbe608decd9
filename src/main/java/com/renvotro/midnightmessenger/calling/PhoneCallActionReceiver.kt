/*
 * Turns an ANSWER, REJECT or END broadcast that names a call id into a command on the registered
 * in-call service, and drops every other broadcast.
 */
package com.renvotro.midnightmessenger.calling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PhoneCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only call ids of UUID string length are accepted.
        val id = intent.getStringExtra("call")?.takeIf { it.length == 36 } ?: return
        // HOLD, RESUME and TONE are never taken from broadcasts.
        val action = when (intent.action) {
            "ANSWER" -> PhoneAction.ANSWER
            "REJECT" -> PhoneAction.REJECT
            "END" -> PhoneAction.END
            else -> return
        }
        // Nothing happens when PhoneCalls has no service set.
        PhoneCalls.service?.act(id, action)
    }
}
