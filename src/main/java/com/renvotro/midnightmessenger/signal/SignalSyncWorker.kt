/*
 * Runs a WorkManager background pass for Signal and installs, triggers or cancels it. doWork goes
 * through fixed steps in order: an enabled check, a Tor gate, the sync, notifications, then the
 * cell-node check, the push refresh and the backup. schedule registers one unique periodic request
 * under NAME. runOnce adds standalone one-off passes. cancel removes the periodic pass and a
 * second unique work name.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.renvotro.midnightmessenger.privacy.TorController
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * The periodic background pass: sync new messages, post their
 * notifications, run the cell-node check, refresh the UnifiedPush
 * subscription and make the daily backup when due. Runs only while
 * Signal is enabled and, if Tor is enabled, only once Tor is connected;
 * otherwise the pass ends quietly without falling back to clearnet.
 */
class SignalSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Every path that returns gives success, even a skipped pass, so WorkManager never retries.
     * Exceptions from sync, post or refresh are not caught here.
     */
    override suspend fun doWork(): Result {
        val app = applicationContext
        if (!SignalMessaging.isEnabled(app)) return Result.success()
        // Fetching waits on Tor; clearnet is never used as a fallback.
        if (!torReady(app)) return Result.success()
        // Only these returned messages feed the notification step; the steps after it run whether
        // or not anything was synced.
        val messages = SignalMessaging.sync(app)
        // Notify about the synced messages, filtered by the quiet-alerts policy.
        SignalNotifications.post(app, QuietSignalAlerts.alerting(app, messages))
        // The cell-node check rides this same background pass. A failed
        // check is ignored; it never undoes the sync above.
        try {
            CellNodeAlerts.check(app)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        // Refresh the UnifiedPush distributor subscription on this worker's cadence.
        UnifiedPushWake.refresh(app)
        // Encrypted backup, at most once a day; failures are ignored.
        try {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum gap handed to backupIfDue.
            SignalMessaging.backupIfDue(app, 24 * 60 * 60 * 1000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        return Result.success()
    }

    companion object {
        /**
         * schedule and cancel must share this string; changing it would leave a pass already
         * installed under the old name running.
         */
        private const val NAME = "signal-sync-v1"

        /** How long the background pass waits for Tor to connect. */
        internal const val TOR_WAIT_MS = 120_000L

        /**
         * Answers whether Tor is disabled, or is connected within
         * [TOR_WAIT_MS] after being started.
         */
        internal suspend fun torReady(context: Context): Boolean {
            // If Tor is disabled this answers true at once without starting it.
            return if (!TorController.isEnabled(context)) true else {
                TorController.ensureStarted(context)
                TorController.awaitConnected(TOR_WAIT_MS)
            }
        }

        /** Install the periodic pass. WorkManager enforces a 15-minute
         *  floor on periodic work. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(SignalSyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP leaves an existing pass under NAME untouched, so repeated schedule calls
            // neither reset its timing nor replace its request.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
            // Cancelling a unique name with no work enqueued does nothing.
            WorkManager.getInstance(context).cancelUniqueWork("signal-wake-v1")
        }

        /** One immediate pass. */
        fun runOnce(context: Context) {
            // This is a plain enqueue with no network constraint, so each call adds another pass
            // that may start while offline.
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequest.Builder(SignalSyncWorker::class.java).build()
            )
        }
    }
}
