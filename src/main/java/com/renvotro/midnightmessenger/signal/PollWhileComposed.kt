package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.signalpilot.SendJitter

import kotlinx.coroutines.delay

/**
 * The composable's Signal loop: sync when mail is hinted, alert on arrivals,
 * pause with jitter when nothing arrived, flush the outbox, then wait for
 * mail again. Runs until cancelled.
 */
internal suspend fun pollWhileComposed(context: Context) {
    SignalNotifications.cancel(context)
    // Initial sync and outbox flush before entering the loop.
    SignalMessaging.sync(context)
    SignalMessaging.flushOutbox(context)
    var hint = SignalMessaging.waitForMail(context)
    while (true) {
        // Sync only when waitForMail hinted at mail; otherwise treat the pass as having no
        // arrivals.
        val arrived = if (hint) SignalMessaging.sync(context) else emptyList()
        if (arrived.isNotEmpty()) {
            SignalNotifications.post(
                context,
                QuietSignalAlerts.alerting(context, arrived),
            )
        }
        // Pause only when nothing arrived: about 10 s after a hint that yielded nothing, about 1 s
        // when no hint came, varied by SendJitter.
        if (arrived.isEmpty()) delay(SendJitter.vary(if (hint) 10_000L else 1_000L))
        SignalMessaging.flushOutbox(context)
        hint = SignalMessaging.waitForMail(context)
    }
}
