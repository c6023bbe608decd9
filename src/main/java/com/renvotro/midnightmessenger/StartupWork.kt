/*
 * Runs startup work once for each flag. It waits two frames, requests an inbox refresh, then hands
 * pending-video scheduling to an IO coroutine.
 */
package com.renvotro.midnightmessenger

import androidx.lifecycle.lifecycleScope

import com.renvotro.midnightmessenger.data.MmsTransactionRepository

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun runStartupWorkOnce(
    activity: MainActivity,
    startupWorkStarted: AtomicBoolean,
    repository: MmsTransactionRepository,
) {
    // Only the first caller passes. Later or concurrent calls return at once, even while the first
    // is still suspended.
    if (!startupWorkStarted.compareAndSet(false, true)) return
    awaitStartupFrames(activity)
    activity.requestInboxRefresh()
    // This function returns without waiting for the lifecycleScope job, which is cancelled with
    // the activity.
    activity.lifecycleScope.launch(Dispatchers.IO) {
        enqueuePendingVideos(activity, repository)
    }
}
