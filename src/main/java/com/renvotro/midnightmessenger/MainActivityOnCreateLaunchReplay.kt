package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.ui.LaunchGate
import kotlinx.coroutines.CoroutineScope

/**
 * Re-arms the launch overlay for a pending replay unless the overlay is already showing.
 */
internal class MainActivityOnCreateLaunchReplay(
    private val replay: LaunchGate.Replay?,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null replay or an overlay already showing leaves every flag untouched, so a visible
        // overlay is never restarted.
        if (replay != null && !activity.launchOverlayVisible) {
            activity.launchIntroPending = false
            activity.launchFromLauncher = true
            // The run number grows on each re-arm, so every replay gets a new value.
            activity.launchRun = activity.launchRun + 1
            activity.launchOverlayVisible = true
        }
    }
}
