package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.notifications.carrierBrand
import com.renvotro.midnightmessenger.signalpilot.LiveLocation

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Live-location engine: every trigger calls [onFix] with whatever position it can get,
 *  and [refresh] decides which notification and periodic work stay active. With no active
 *  share it shows nothing and schedules nothing. */
object LiveLocationEngine {

    /** Unique periodic-work name. */
    private const val WORK = "live-location"
    private const val CHANNEL = "live_location"
    private const val NOTIFICATION_ID = 68775

    const val ACTION_STOP_ALL =
        "com.renvotro.midnightmessenger.LIVE_LOCATION_STOP_ALL"

    /** Permission needed for background-only sharing. */
    const val BACKGROUND_LOCATION =
        "android.permission.ACCESS_BACKGROUND_LOCATION"

    // ===== Permissions ==============================================================

    fun hasForegroundPermission(context: Context): Boolean {
        fun isGranted(permission: String) =
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) ||
            isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** True only when fine location is granted; coarse-only is not enough. */
    fun hasPreciseLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /** Whether the installed package declares [BACKGROUND_LOCATION] at all. Any failure
     *  reading the package info counts as not declared. */
    fun backgroundOffered(context: Context): Boolean = runCatching {
        // GET_PERMISSIONS is needed for requestedPermissions to be filled in; without it the list
        // is null and the result is false.
        context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
            ?.contains(BACKGROUND_LOCATION) == true
    }.getOrDefault(false)

    /** Background-only sharing needs the permission to be declared, and then either the
     *  background grant (API 29+) or, on older versions, the foreground grant. Returns
     *  false (never throws) if [BACKGROUND_LOCATION] is not declared — see
     *  [backgroundOffered]. */
    fun hasBackgroundPermission(context: Context): Boolean {
        if (!backgroundOffered(context)) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasForegroundPermission(context)
        }
        return ContextCompat.checkSelfPermission(
            context, BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    // ===== Units ====================================================================

    /** The user's own choice if one was ever made, otherwise a best guess from the region. */
    fun units(settings: LiveLocation.Settings): LiveLocation.Units =
        settings.units ?: LiveLocation.Units.defaultFor(Locale.getDefault().country)

    // ===== The fix ingress ==========================================================

    /** Called from every trigger with the freshest position it could get. While nothing is
     *  shared it only refreshes the triggers. [onlyBackground] is passed through to the
     *  tick; callers other than the periodic worker leave it false. */
    suspend fun onFix(
        context: Context,
        lat: Double,
        lon: Double,
        accuracyMeters: Double,
        onlyBackground: Boolean = false,
    ) {
        val app = context.applicationContext
        // With no active shares the tick and geocoding are skipped; refresh clears the
        // notification and cancels the work.
        if (SignalMessaging.liveLocationShares().isEmpty()) { refresh(app); return }
        // Place names are resolved for the snapped point, not the precise one.
        val (snappedLat, snappedLon) = LiveLocation.snap(lat, lon, 1_600)
        // The names callback ignores the precision it is given and always resolves the snapped
        // point.
        SignalMessaging.liveLocationTick(
            app,
            lat,
            lon,
            accuracyMeters.toFloat(),
            { _: LiveLocation.Precision -> placeNames(app, snappedLat, snappedLon) },
            onlyBackground,
        )
        // Runs after the tick so the notification count and the work match the shares as they
        // stand after it.
        refresh(app)
    }

    // Last geocode, reused while the snapped point stays the same and names were found.
    @Volatile private var geocoded: Triple<Double, Double, LiveLocation.PlaceNames?>? = null

    private fun placeNames(
        context: Context,
        snappedLat: Double,
        snappedLon: Double,
    ): LiveLocation.PlaceNames? {
        val cached = geocoded?.takeIf {
            it.first == snappedLat && it.second == snappedLon
        }
        // A cached null is stored but never returned, so a failed lookup is retried on the next
        // fix, while found names are reused until the snapped point changes.
        cached?.third?.let { return it }
        val names = geocode(context, snappedLat, snappedLon)
        geocoded = Triple(snappedLat, snappedLon, names)
        return names
    }

    /** Reverse geocode to place names; null when no geocoder is present or the lookup fails. */
    private fun geocode(context: Context, lat: Double, lon: Double): LiveLocation.PlaceNames? {
        if (!Geocoder.isPresent()) return null
        val address = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()
        }.getOrNull() ?: return null
        return LiveLocation.PlaceNames(
            address.locality ?: address.subAdminArea,
            address.adminArea,
            address.countryName,
            address.countryCode,
        )
    }

    // ===== Trigger management: start/stop what is needed, keep everything honest =====

    /** The single point that decides which triggers run. Idempotent and safe to call from
     *  anywhere — cancelling a stopped queue or hiding an absent notification costs nothing. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        val shares = SignalMessaging.liveLocationShares()
        if (shares.isEmpty()) {
            NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
            WorkManager.getInstance(app).cancelUniqueWork(WORK)
            return
        }
        showNotification(app, shares.size)
        // Periodic work runs only while at least one share is background-only and the background
        // grant holds; otherwise it is cancelled, so it stops once such shares end or the grant is
        // revoked.
        if (shares.any { it.background } && hasBackgroundPermission(app)) {
            // KEEP leaves an already enqueued request untouched, so calling refresh on every fix
            // does not restart the 15-minute schedule. Fifteen minutes is the shortest period
            // WorkManager allows.
            WorkManager.getInstance(app).enqueueUniquePeriodicWork(
                WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                    LiveLocationWorker::class.java,
                    15,
                    TimeUnit.MINUTES,
                ).build(),
            )
        } else {
            WorkManager.getInstance(app).cancelUniqueWork(WORK)
        }
    }

    /** The ongoing notification. "Stop sharing" hits the receiver directly. */
    private fun showNotification(context: Context, count: Int) {
        // Without the notification grant on API 33+ nothing is shown, but refresh still goes on to
        // schedule or cancel the work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val loc = AppLanguage.localized(context)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again is allowed, and it refreshes the channel name in the
        // current app language.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL, loc.getString(R.string.loc_notif_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // The two pending intents use distinct request codes, 0 and 1. FLAG_UPDATE_CURRENT updates
        // an existing one in place.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getBroadcast(
            context, 1,
            Intent(context, LiveLocationStopReceiver::class.java)
                .setAction(ACTION_STOP_ALL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat
            .Builder(context, CHANNEL)
            .carrierBrand(context)
            .setContentTitle(
                loc.resources.getQuantityString(R.plurals.loc_notif_title, count, count),
            )
            .setContentText(loc.getString(R.string.loc_notif_text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(open)
            .addAction(0, loc.getString(R.string.loc_stop_all), stop)
            .build()
        // A failed post is ignored so that refresh still reaches the work scheduling.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: Throwable) { }
    }

    suspend fun stopAll(context: Context) {
        // The refresh afterwards removes the notification and the work once no shares remain.
        SignalMessaging.stopAllLiveLocation(context)
        refresh(context)
    }

    // ===== One fix on demand (sending a location message) ===========================

    /** One fix on demand: a fresh current location (API 30+, up to 60 s), otherwise a
     *  last-known fix younger than 30 minutes. A permission that vanished mid-call is a
     *  failed fix, not an error. */
    suspend fun currentFix(context: Context): Location? {
        if (!hasForegroundPermission(context)) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        if (!manager.isLocationEnabled) return null
        // The first enabled provider in this order wins. GPS is skipped without the fine grant, so
        // coarse-only callers get fused or network only.
        val provider = listOf(
            LocationManager.FUSED_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
        ).firstOrNull { p ->
            runCatching { manager.isProviderEnabled(p) }.getOrDefault(false) &&
                !(p == LocationManager.GPS_PROVIDER && !hasPreciseLocation(context))
        } ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On timeout, or when the platform delivers null, control falls through to the
            // last-known fix below.
            withTimeoutOrNull(60_000) {
                suspendCancellableCoroutine<Location?> { continuation ->
                    val cancellation = CancellationSignal()
                    // Cancelling the coroutine, which includes the 60-second timeout, also cancels
                    // the platform request, so no callback arrives after it is abandoned.
                    continuation.invokeOnCancellation { cancellation.cancel() }
                    runCatching {
                        manager.getCurrentLocation(
                            provider, cancellation,
                            ContextCompat.getMainExecutor(context),
                        ) { location ->
                            if (continuation.isActive) continuation.resume(location)
                        }
                    }.onFailure {
                        // If the request itself throws, for example because the permission was
                        // revoked, the result is a null fix rather than an exception.
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
            }?.let { return it }
        }
        // Accepts fixes younger than 30 × 60,000 = 1,800,000 ms, measured against wall-clock time.
        return runCatching { manager.getLastKnownLocation(provider) }
            .getOrNull()
            ?.takeIf { System.currentTimeMillis() - it.time < 30 * 60_000 }
    }
}
