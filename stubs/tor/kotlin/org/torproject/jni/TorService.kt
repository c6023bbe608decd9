/*
 * Stand-in for tor-android's org.torproject.jni.TorService (tor-android 0.4.8.19), the Tor
 * daemon that privacy/TorController binds while Hide IP goes through Tor. Its libtor.so is
 * built for Android only and can't run on this host, so this service runs no Tor: it binds like
 * the real one and answers what TorController asks (getInfo, httpTunnelPort) the way a Tor that
 * never comes up does: no control connection (getInfo gives null) and no tunnel port (-1).
 * TorController then reports "Tor isn't answering" and keeps its own retry pacing.
 * The build leaves tor-android's own classes out, so this is the TorService the app sees.
 */
package org.torproject.jni

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class TorService : Service() {
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): TorService = this@TorService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** The HTTP tunnel port, or -1 while Tor has none (always, here). */
    val httpTunnelPort: Int get() = -1

    /** A Tor control GETINFO answer; null without a control connection (always, here). */
    fun getInfo(key: String): String? = null
}
