package com.renvotro.midnightmessenger.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.LifecycleOwner
import com.renvotro.midnightmessenger.location.MapLoadStatus
import com.renvotro.midnightmessenger.location.MapLocationState
import com.renvotro.midnightmessenger.location.MapLocationStatus
import com.renvotro.midnightmessenger.location.NativeMapSession
import kotlin.math.ceil

// Ties the native map session to the lifecycle owner; reports a failed load when no session exists.
private fun nativeMapEffect(
    scope: DisposableEffectScope,
    session: NativeMapSession?,
    owner: LifecycleOwner,
    state: State<(MapLoadStatus) -> Unit>
): DisposableEffectResult {
    if (session == null) {
        // The callback is read through State, so the latest lambda receives the failure.
        state.value(MapLoadStatus.FAILED)
    } else {
        owner.lifecycle.addObserver(session)
    }
    return scope.onDispose {
        // A null session was never added as an observer, so there is nothing to remove.
        if (session != null) {
            owner.lifecycle.removeObserver(session)
        }
    }
}

private fun locationLabel(state: MapLocationState): String = when (state.status) {
    MapLocationStatus.OFF -> "Location off · Nothing shared with friends"
    MapLocationStatus.FINDING -> "Finding your location…"
    MapLocationStatus.AVAILABLE -> {
        val fix = state.fix
        if (fix != null) {
            // Rounds up to the next 10 ft so accuracy is never shown better than measured. For
            // example, 12 m is 39.37 ft, which becomes 40 ft, and 0 m shows 0 ft.
            val safeAccuracyFeet = ceil(fix.accuracyMeters * 3.28084 / 10).toInt() * 10
            listOf(
                when {
                    // A simulated fix takes precedence over the approximate-permission label.
                    fix.simulated -> "Test location"
                    fix.approximatePermission -> "Approximate area"
                    else -> "Your location"
                },
                "Accuracy about $safeAccuracyFeet ft",
                "Sharing off"
            ).joinToString(" · ")
        } else {
            "Waiting for your location…"
        }
    }
    MapLocationStatus.PERMISSION_NEEDED -> "Location permission is off. You can still explore the map."
    MapLocationStatus.DEVICE_LOCATION_OFF -> "Your phone’s Location setting is off."
    MapLocationStatus.UNAVAILABLE -> "No location provider is available. Try your phone’s location settings."
    MapLocationStatus.STALE -> "Waiting for a fresh location. Try moving near a window."
}

@Composable
internal fun MapExternalLink(label: String, url: String) {
    val context = LocalContext.current
    val failed = remember { mutableStateOf(false) }
    TextButton(
        onClick = {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: ActivityNotFoundException) {
                // No app handles the view intent. The flag is never reset, so the button keeps the
                // failure text after this.
                failed.value = true
            }
        }
    ) {
        Text(if (failed.value) "No browser available" else label)
    }
}
