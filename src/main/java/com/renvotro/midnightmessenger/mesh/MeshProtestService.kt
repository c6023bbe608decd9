package com.renvotro.midnightmessenger.mesh

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The protest mode's service: a foreground service that keeps the relay running with the app
 * closed. It stops itself at once when protest mode is already off; on destroy it clears the
 * running flag and lets the mesh re-evaluate.
 */
class MeshProtestService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY tells the system not to recreate the service after it is killed; the
        // mesh starts it again when it next evaluates in protest mode.
        if (!OfflineMesh.isProtest(this) ||
            runCatching { startForeground(NOTIFICATION_ID, MeshBackground.notification(this)) }.isFailure
        ) {
            stopSelf()
            return START_NOT_STICKY
        }
        MeshBackground.running = true
        OfflineMesh.evaluate()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Clear the running flag and let the mesh re-evaluate its state.
        MeshBackground.running = false
        // This runs after the flag is cleared, so the evaluation sees the service as stopped.
        OfflineMesh.evaluate()
        super.onDestroy()
    }

    private companion object {
        const val NOTIFICATION_ID = 19781
    }
}
