/*
 * Loads messaging state on the IO dispatcher, then takes one location fix for background shares
 * and hands it to LiveLocationEngine; every path returns success, so the work is never retried.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker that pushes a fresh location fix to live location shares marked as
 * background shares.
 */
class LiveLocationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        SignalMessaging.load(ctx)

        // Only shares whose background flag is set count here; all other shares are ignored by
        // this worker.
        val bgShares = SignalMessaging.liveLocationShares().filter { it.background }
        if (bgShares.isEmpty() || !LiveLocationEngine.hasBackgroundPermission(ctx)) {
            // Nothing to send or no background permission: refresh the engine state and finish.
            LiveLocationEngine.refresh(ctx)
            return@withContext Result.success()
        }

        val loc = LiveLocationEngine.currentFix(ctx) ?: return@withContext Result.success()
        // A fix without accuracy is reported as 5000.0 metres.
        LiveLocationEngine.onFix(
            ctx,
            loc.latitude,
            loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy.toDouble() else 5000.0,
            true,
        )
        Result.success()
    }
}
