/*
 * Accepts binds and start requests but handles neither, returning no binder.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RespondViaMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Stops itself per start and is not restarted if killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY.also { stopSelf(startId) }
}
