package com.renvotro.midnightmessenger.signal

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.renvotro.midnightmessenger.ForegroundServices
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.notifications.carrierBrand
import com.renvotro.midnightmessenger.signalpilot.SendJitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Opt-in foreground service that keeps a long-poll open so calls can ring and messages can
 * alert while the app is closed. A persistent connection with a notification is a cost the
 * user chooses, never a default.
 */
class SignalConnectionService : Service() {

    /**
     * SupervisorJob keeps a failure in the ring collector from cancelling the listen loop, and the
     * reverse.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        SignalCallNotifications.ensureChannels(this)
        // A single quiet ongoing line, so the running connection is visible.
        val open = PendingIntent.getActivity(
            this, 4301,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val c = AppLanguage.localized(this)
        val note = NotificationCompat.Builder(this, "signal_connection_v1")
            // Brand the ongoing notification like the other notification paths.
            .carrierBrand(this)
            .setContentTitle(c.getString(R.string.notif_calls_ready_title))
            .setContentText(c.getString(R.string.notif_calls_ready_body))
            .setOngoing(true).setLocalOnly(true).setContentIntent(open).setVisibility(
                NotificationCompat.VISIBILITY_PRIVATE,
            )
            .build()
        // Remote messaging type on Android 14+.
        val type = if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        } else 0
        // This must run soon after startForegroundService, before any polling. Below API 34 the
        // type is 0, so no specific type is declared.
        // Android refuses a foreground service whose type the manifest doesn't declare: then the
        // connection stays off instead of crashing the app.
        if (runCatching { ServiceCompat.startForeground(this, ONGOING_ID, note, type) }.isFailure) {
            Log.w(TAG, "couldn't run in the foreground")
            stopSelf()
            return
        }
        // Attach SignalCalls here so a ring that arrives while the app is closed is observed.
        SignalCalls.attach(this)
        // Ring or stop ringing as the call state changes.
        scope.launch(Dispatchers.Main) {
            SignalCalls.state.collect { s ->
                val ring = s != null && s.phase == CallPhase.RINGING_IN &&
                    !SignalCallNotifications.callScreenVisible
                // ring is only true when s is non-null, so s!! cannot throw here.
                if (ring) SignalCallNotifications.ring(this@SignalConnectionService, s!!.video, s)
                else SignalCallNotifications.stopRinging(this@SignalConnectionService)
            }
        }
        scope.launch { listen() }
    }

    private suspend fun listen() {
        SignalMessaging.load(this)
        // Both opt-ins are checked on every pass, so turning either off stops the service at its
        // next poll.
        while (scope.isActive) {
            if (!isEnabled(this) || !SignalMessaging.isEnabled(this)) {
                stopSelf(); return
            }
            // Time the long poll: an empty poll that returns in under 5 s means the server did
            // not hold it open, so back off before polling again.
            val t0 = SystemClock.elapsedRealtime()
            // Flush queued outgoing messages before the potentially long wait.
            SignalMessaging.flushOutbox(this)
            val gotMail = SignalMessaging.waitForMail(this)
            Log.d(TAG, "long poll: mail=$gotMail after ${SystemClock.elapsedRealtime() - t0} ms")
            if (!gotMail) {
                val dt = SystemClock.elapsedRealtime() - t0
                // Example: an empty poll back after 800 ms waits about 15 s (varied by
                // SendJitter). An empty poll that took 30 s loops straight away.
                if (dt < 5_000L) {
                    delay(SendJitter.vary(15_000L)) // returned empty quickly: back off
                }
                continue
            }
            // A failed sync counts as zero arrivals, so the loop keeps running and takes the short
            // pause below.
            val arrivals = runCatching { SignalMessaging.sync(this) }
                .onFailure { Log.w(TAG, "sync failed: ${it.javaClass.simpleName}") }
                .getOrElse { emptyList() }
            Log.d(TAG, "synced ${arrivals.size} new")
            // Quiet hours decide which arrivals alert.
            val displayable = QuietSignalAlerts.alerting(this, arrivals)
            // When nothing alerts, pause about 5 s before the next poll.
            if (displayable.isNotEmpty()) SignalNotifications.post(this, displayable)
            else delay(SendJitter.vary(5_000L))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DECLINE) SignalCalls.decline(this)
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, hence intent?.
        return START_STICKY
    }

    override fun onDestroy() {
        SignalCallNotifications.stopRinging(this)
        // Cancelling the scope ends both the listen loop and the state collector. The ring is
        // stopped first so it does not outlive the service.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val PREFS = "signal_connection_v1"
        private const val ONGOING_ID = 4300
        private const val TAG = "SignalConnection"
        const val ACTION_DECLINE = "com.renvotro.midnightmessenger.signal.DECLINE_CALL"

        fun isEnabled(context: Context): Boolean =
            // Off unless the ring service is available and the user opted in.
            ForegroundServices.RING_SERVICE &&
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean("ring_when_closed", false)

        fun setEnabled(context: Context, on: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("ring_when_closed", on).apply()
            // The flag is written before starting, so the isEnabled checks in startIfEnabled and
            // listen see it as on.
            if (on) startIfEnabled(context)
            else context.stopService(Intent(context, SignalConnectionService::class.java))
        }

        fun startIfEnabled(context: Context) {
            if (isEnabled(context) && SignalMessaging.isEnabled(context)) {
                // Starting a foreground service can be refused (e.g. from the background);
                // log it instead of crashing the caller.
                runCatching {
                    ContextCompat.startForegroundService(context, Intent(context, SignalConnectionService::class.java))
                }.onFailure {
                    Log.w(TAG, "couldn't start: ${it.javaClass.simpleName}")
                }
            }
        }
    }
}
