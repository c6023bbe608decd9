package com.renvotro.midnightmessenger.signal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives UnifiedPush events from the distributor. Events are only handled when the
 * delivered token matches ours:
 *
 *   ACTION_NEW_ENDPOINT — distributor hands us our push URL; it is passed to
 *   UnifiedPushWake off the main thread, bounded by a timeout.
 *
 *   ACTION_MESSAGE — a wake for the endpoint we registered. SignalWakeWorker is
 *   enqueued, then the message is acknowledged with the distributor.
 */
class UnifiedPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The coroutine keeps using the application context after onReceive has returned.
        val app = context.applicationContext
        val token = intent.getStringExtra(EXTRA_TOKEN)
        // A missing or foreign token drops every action.
        if (!UnifiedPushWake.matches(app, token)) return
        when (intent.action) {
            ACTION_NEW_ENDPOINT -> {
                // Without an endpoint the event is ignored before goAsync is taken.
                val endpoint = intent.getStringExtra(EXTRA_ENDPOINT) ?: return
                // goAsync keeps this broadcast pending after onReceive returns, so the coroutine
                // can finish its work first. Every path must reach finish().
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Caps the handoff at 8 seconds. On timeout the call is cancelled, null is
                        // returned and the endpoint may go unrecorded.
                        withTimeoutOrNull(8_000) {
                            UnifiedPushWake.onNewEndpoint(app, endpoint)
                        }
                    } finally {
                        // Runs on success, timeout or exception; otherwise the pending broadcast
                        // would never be released.
                        pending.finish()
                    }
                }
            }
            ACTION_REGISTRATION_FAILED ->
                UnifiedPushWake.onFailedOrUnregistered(app, failed = true)
            ACTION_UNREGISTERED ->
                UnifiedPushWake.onFailedOrUnregistered(app, failed = false)
            // Delivered wake; the Worker drains. No payload to read.
            ACTION_MESSAGE -> {
                SignalWakeWorker.enqueue(app)
                // ACK after the worker has been enqueued.
                val distributor = UnifiedPushWake.distributorPackage(app)
                UnifiedPushWake.ack(app, distributor, token!!, intent.getStringExtra(EXTRA_ID))
            }
        }
    }

    private companion object {
        const val EXTRA_TOKEN = "token"
        const val EXTRA_ENDPOINT = "endpoint"
        const val EXTRA_ID = "id"
        const val ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
        const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"
        const val ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED"
        const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
    }
}
