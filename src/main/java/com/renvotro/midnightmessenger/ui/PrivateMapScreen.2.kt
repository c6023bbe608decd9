package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.location.LocalMapFix
import com.renvotro.midnightmessenger.location.MapAppearance
import com.renvotro.midnightmessenger.location.MapCommunity
import com.renvotro.midnightmessenger.location.MapLoadStatus
import com.renvotro.midnightmessenger.location.NativeMapSession

// Creates a map session, keeps it in step with its inputs and draws the map with zoom controls.
@Composable
private fun NativeMapCanvas(
    fix: LocalMapFix?,
    centerRequest: Int,
    appearance: MapAppearance,
    onLoad: (MapLoadStatus) -> Unit,
    onYouSelected: () -> Unit,
    communities: List<MapCommunity> = emptyList(),
    focus: MapCommunity? = null,
    onCommunitySelected: (String) -> Unit = {},
    modifier: Modifier,
) {
    // Session callbacks read these states, so newer lambdas from recomposition reach the session
    // without recreating it.
    val onCommunitySelectedState = rememberUpdatedState(onCommunitySelected)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val onLoadState = rememberUpdatedState(onLoad)
    val onYouSelectedState = rememberUpdatedState(onYouSelected)
    val fontScale = LocalDensity.current.fontScale
    // No session when the map can't be created; nothing is drawn then.
    val session = remember(context, fontScale) {
        try {
            NativeMapSession(
                context = context,
                onLoad = { onLoadState.value(it) },
                onYouSelected = { onYouSelectedState.value() },
                onCommunitySelected = { onCommunitySelectedState.value(it) },
                fontScale = fontScale,
                appearance = appearance
            )
        } catch (e: RuntimeException) {
            // A RuntimeException from the session constructor leaves the map absent rather than
            // crashing the screen.
            null
        } catch (e: LinkageError) {
            // LinkageError covers a native library or class that fails to load or link.
            null
        }
    }
    DisposableEffect(session, lifecycleOwner) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
            when (e) {
                androidx.lifecycle.Lifecycle.Event.ON_RESUME -> session?.onResume()
                androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> session?.onPause()
                androidx.lifecycle.Lifecycle.Event.ON_DESTROY -> session?.onDestroy()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            session?.onDestroy()
            // Callbacks are swapped for no-ops so a late event from the destroyed session never
            // reaches a departed composition.
            session?.onLoad = {}
            session?.onYouSelected = {}
            session?.onCommunitySelected = {}
        }
    }
    // Re-sent whenever the list instance changes, not only when its contents do.
    LaunchedEffect(session, communities) { session?.setCommunities(communities) }
    LaunchedEffect(session, focus) {
        // A null focus leaves the current camera as it is; the same focus is applied once until it
        // changes.
        focus?.let { session?.focus(it.lat, it.lon, it.radiusKm) }
    }
    Box(modifier = modifier) {
        session?.let { s ->
            key(s) {
                AndroidView(
                    factory = { s.view },
                    modifier = Modifier.fillMaxSize(),
                    update = {
                        s.setAppearance(appearance)
                        s.update(fix = fix, centerRequest = centerRequest)
                    }
                )
            }
            Surface(
                modifier = Modifier.align(Alignment.CenterEnd).padding(12.dp),
                shape = RoundedCornerShape(16.dp),
                shadowElevation = 2.dp
            ) {
                Column {
                    IconButton(onClick = { s.zoom(true) }) { Icon(Icons.Default.Add, "Zoom in") }
                    IconButton(onClick = { s.zoom(false) }) { Icon(Icons.Default.Remove, "Zoom out") }
                }
            }
        }
    }
}
