package com.renvotro.midnightmessenger.mesh

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.SignalState
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Counts the app's visible activities in [OfflineMesh.started]: the relay runs while the app is
 * open (or the protest service keeps it), so each change re-evaluates the relay.
 */
internal class InstallActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        OfflineMesh.handler.post { OfflineMesh.started++ }
        OfflineMesh.evaluate()
    }

    override fun onActivityStopped(activity: Activity) {
        OfflineMesh.handler.post { if (OfflineMesh.started > 0) OfflineMesh.started-- }
        OfflineMesh.evaluate()
    }

    // Only visibility counts; the other lifecycle steps leave the relay as it is.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

/**
 * The relay only starts once messaging is ready, so every time it becomes ready (or stops being
 * ready) the relay is evaluated again.
 */
internal suspend fun OfflineMesh.installLoop() {
    SignalMessaging.state.map { it is SignalState.Ready }.distinctUntilChanged().collect { evaluate() }
}
