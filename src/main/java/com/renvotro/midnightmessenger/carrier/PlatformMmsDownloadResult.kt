/*
 * Receives the platform's MMS download result, takes the transaction id and the attempt query
 * parameter from the intent URI, and ignores broadcasts lacking either. It then logs the result
 * code and reports success (RESULT_OK) or the mapped failure to PlatformMmsReceiver.finish.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PlatformMmsDownloadResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = PlatformMmsReceiver.id(context, intent.data) ?: return
        val attempt = intent.data?.getQueryParameter("attempt")?.toIntOrNull() ?: return
        MmsTransportHealth.result(context, resultCode, true)
        PlatformMmsReceiver.finish(context, id, attempt, resultCode == Activity.RESULT_OK, failure = MmsReceiveResult.failure(resultCode))
    }
}
