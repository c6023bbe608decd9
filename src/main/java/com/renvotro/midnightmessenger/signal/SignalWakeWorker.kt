package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/**
 * Wakes [SignalMessaging] while the app is backgrounded: performs a quiet Signal sync (at most
 * two passes) and hands whatever arrived to the shared local notification policy.
 */
class SignalWakeWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        // These return success rather than retry, so nothing is rescheduled; a later enqueue wakes
        // again.
        if (!SignalMessaging.isEnabled(app)) return Result.success()
        if (!SignalSyncWorker.torReady(app)) return Result.success()

        SignalCalls.attach(app)
        // The loop runs two passes at most: the second only happens when waitForMail reports more
        // mail after the first.
        for (pass in 0 until 2) {
            val fetched = SignalMessaging.sync(app)
            SignalNotifications.post(app, QuietSignalAlerts.alerting(app, fetched))

            // An incoming call while the call screen is hidden: ring immediately.
            SignalCalls.state.value
                ?.takeIf {
                    it.phase == CallPhase.RINGING_IN &&
                        !SignalCallNotifications.callScreenVisible
                }
                ?.let { SignalCallNotifications.ring(app, it.video, it) }

            // After the first pass, wait once for more mail; if some arrives, sync again.
            if (pass > 0 || !SignalMessaging.waitForMail(app)) break
        }

        // Best-effort node alert check; a failure stays silent.
        try {
            CellNodeAlerts.check(app)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        return Result.success()
    }

    companion object {
        const val NAME = "signal-wake-v1"

        /** Coalesces bursts of wake requests into one wake attempt. */
        fun enqueue(context: Context) {
            // The worker only runs with a connected network.
            val builder = OneTimeWorkRequest.Builder(SignalWakeWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // When the expedited quota is used up, the request runs as ordinary work instead
                // of being dropped.
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            // With KEEP, a request already pending or running absorbs new ones, so a burst yields
            // one wake.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NAME,
                ExistingWorkPolicy.KEEP,
                builder.build(),
            )
        }
    }
}
