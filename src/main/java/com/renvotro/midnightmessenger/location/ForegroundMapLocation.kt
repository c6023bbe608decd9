/*
 * Turns platform location updates into a Flow of MapLocationState values. The flow emits a single
 * terminal status and closes early when permission, the location service or device location is
 * missing. While running, each fix that accept keeps is emitted as AVAILABLE. One expiry runnable
 * then clears that fix and emits STALE once it is 30 seconds old. The listener, accept and the
 * runnable all share the mutable current fix, and all of them run on the main looper. Closing the
 * flow cancels the timer and unregisters the listener.
 */
package com.renvotro.midnightmessenger.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * A grant of either coarse or fine location is enough, so users with approximate-only access pass
 * this check.
 */
fun hasMapLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

@SuppressLint("MissingPermission")
fun foregroundMapLocations(context: Context): Flow<MapLocationState> = callbackFlow {
    if (!hasMapLocationPermission(context)) {
        trySend(MapLocationState(MapLocationStatus.PERMISSION_NEEDED))
        close()
        return@callbackFlow
    }

    val manager = context.getSystemService(LocationManager::class.java) ?: run {
        trySend(MapLocationState(MapLocationStatus.UNAVAILABLE))
        close()
        return@callbackFlow
    }
    if (!manager.isLocationEnabled) {
        trySend(MapLocationState(MapLocationStatus.DEVICE_LOCATION_OFF))
        close()
        return@callbackFlow
    }

    // This is true whenever fine location is missing, even though coarse location passed the
    // earlier check. The flag is copied into each fix and also keeps GPS out of the provider list.
    val approximate = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) != PackageManager.PERMISSION_GRANTED
    val handler = Handler(Looper.getMainLooper())
    var current: LocalMapFix? = null
    // Each fix that is kept reschedules this runnable, so STALE is emitted only after no fix has
    // been kept for the whole delay.
    val expiry = Runnable {
        current = null
        trySend(MapLocationState(MapLocationStatus.STALE))
    }

    fun accept(location: Location) {
        // Fixes without an accuracy are dropped entirely, so they neither emit a state nor reset
        // the expiry timer.
        if (!location.hasAccuracy()) return
        val fix = LocalMapFix(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy,
            capturedElapsedMillis = location.elapsedRealtimeNanos / 1_000_000,
            approximatePermission = approximate,
            simulated = location.isFromMockProvider
        )
        val now = SystemClock.elapsedRealtime()
        // LocalMapLocationPolicy decides whether to keep the fix, given the current fix and the
        // same clock reading used for the delay below.
        if (LocalMapLocationPolicy.shouldReplace(current, fix, now)) {
            current = fix
            trySend(MapLocationState(MapLocationStatus.AVAILABLE, fix))
            handler.removeCallbacks(expiry)
            // The delay counts from when the fix was captured, not from when it arrived. For
            // example, a fix captured 12,000 ms ago expires after 18,000 ms. A fix more than 30 s
            // old gives a negative delay, and Handler runs it at once.
            handler.postDelayed(
                expiry,
                30_000L -
                    (now - fix.capturedElapsedMillis)
            )
        }
    }

    val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = accept(location)
        @Deprecated("Legacy callback required for older devices")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        // Disabling any one provider drops the current fix, even if other providers still deliver
        // updates. If device location is still on, a fresh 30 s timer starts and FINDING is sent.
        override fun onProviderDisabled(provider: String) {
            current = null
            handler.removeCallbacks(expiry)
            if (manager.isLocationEnabled) {
                handler.postDelayed(
                    expiry,
                    30_000L
                )
            }
            trySend(
                MapLocationState(
                    if (manager.isLocationEnabled) MapLocationStatus.FINDING
                    else MapLocationStatus.DEVICE_LOCATION_OFF
                )
            )
        }
    }

    // With no fix yet, this timer turns FINDING into STALE after 30 s unless a fix is kept first.
    trySend(MapLocationState(MapLocationStatus.FINDING))
    handler.postDelayed(expiry, 30_000L)
    var subscribed = false
    try {
        // GPS is only used when precise location permission is granted.
        val providers = manager.getProviders(true).filter {
            it == LocationManager.NETWORK_PROVIDER ||
                it == LocationManager.FUSED_PROVIDER ||
                (!approximate && it == LocationManager.GPS_PROVIDER)
        }
        providers.forEach { provider ->
            manager.requestLocationUpdates(
                provider,
                3_000L,
                0f,
                listener,
                Looper.getMainLooper()
            )
            // A cached last-known fix goes through the same accept path, so an old one can expire
            // immediately.
            manager.getLastKnownLocation(provider)?.let(::accept)
            subscribed = true
        }
        // This stays false only when the filtered provider list was empty.
        if (!subscribed) {
            trySend(MapLocationState(MapLocationStatus.UNAVAILABLE))
            close()
        }
    } catch (_: SecurityException) {
        trySend(MapLocationState(MapLocationStatus.PERMISSION_NEEDED))
        close()
    } catch (_: IllegalArgumentException) {
        trySend(MapLocationState(MapLocationStatus.UNAVAILABLE))
        close()
    }

    awaitClose {
        handler.removeCallbacks(expiry)
        // If unregistering fails, the failure is swallowed so that the rest of the cleanup still
        // runs.
        runCatching { manager.removeUpdates(listener) }
        current = null
    }
}
