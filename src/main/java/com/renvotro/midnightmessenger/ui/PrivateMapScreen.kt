/*
 * Shows a private map screen that stays offline until the user chooses to load online tiles, then
 * hosts a native map session with the user's own location and communities that have an area.
 * PrivateMapScreen holds all screen state in remembered Compose state: counters such as mapKey and
 * locationKey force the map to rebuild or the location work to restart, and flags open the dialogs
 * drawn after the main column. Location tracking runs only while the screen is resumed, and it
 * writes through a shared state holder that the label text and the map canvas both read.
 * NativeMapCanvas turns that state into calls on a NativeMapSession and ties the session to the
 * lifecycle.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.location.MapAppearance
import com.renvotro.midnightmessenger.location.MapCommunity
import com.renvotro.midnightmessenger.location.MapLoadStatus
import com.renvotro.midnightmessenger.location.MapLocationState
import com.renvotro.midnightmessenger.location.MapLocationStatus
import com.renvotro.midnightmessenger.location.hasMapLocationPermission
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.SignalState
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import kotlinx.coroutines.delay
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import com.renvotro.midnightmessenger.location.LocalMapFix
import com.renvotro.midnightmessenger.location.NativeMapSession
import android.content.ActivityNotFoundException
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import kotlin.math.ceil

@Composable
fun PrivateMapScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var online by remember { mutableStateOf(false) }
    // Keyed on context, so the same preferences object is reused across recompositions; the saved
    // map style lives under "style".
    val preferences = remember(context) {
        context.applicationContext.getSharedPreferences("map_appearance", Context.MODE_PRIVATE)
    }
    // Read once on first composition; later choices update this state and are written back in the
    // appearance dialog.
    var appearance by remember {
        mutableStateOf(MapAppearance.fromSaved(preferences.getString("style", null)))
    }
    var styleDialogOpen by remember { mutableStateOf(false) }
    var locationEnabled by remember { mutableStateOf(false) }
    // The State object itself is kept, not just its value, so it can be handed to the tracking
    // coroutine, which then reads and writes the current value rather than a copy.
    val locationStateHolder = remember { mutableStateOf(MapLocationState()) }
    var locationState by locationStateHolder
    // A counter, not a flag. Each increment gives the tracking effect a new key, so it restarts,
    // and it reaches the map as centerRequest with a new value.
    var locationKey by remember { mutableIntStateOf(0) }
    // Incrementing this rebuilds the map canvas and, through the keyed remember below, resets
    // loadStatus to LOADING.
    var mapKey by remember { mutableIntStateOf(0) }
    // Keyed on mapKey, so every Load or Retry starts from LOADING even if the previous map ended
    // as FAILED or SLOW.
    var loadStatus by remember(mapKey) { mutableStateOf(MapLoadStatus.LOADING) }
    var sharingOffOpen by remember { mutableStateOf(false) }
    var locationSheetOpen by remember { mutableStateOf(false) }
    var peopleOpen by remember { mutableStateOf(false) }
    var noticeOpen by remember { mutableStateOf(false) }
    var deniedForever by remember { mutableStateOf(false) }

    // Communities with an attached location show on the private map.
    var communities by remember { mutableStateOf<List<RelayClient.CommunityListing>>(emptyList()) }
    var selectedCommunity by remember { mutableStateOf<RelayClient.CommunityListing?>(null) }
    var communityInfoOpen by remember { mutableStateOf(false) }
    var focusedCommunity by remember { mutableStateOf<MapCommunity?>(null) }
    // Runs again whenever online changes. Listings are fetched only when the map is online and
    // messaging is Ready; otherwise the previous list stays, which is empty at first. Only
    // listings that carry an area are kept.
    LaunchedEffect(online) {
        if (online && SignalMessaging.state.value is SignalState.Ready) {
            val all = SignalMessaging.listCommunities(context)
            communities = all.filter { it.rules.area != null }
        }
    }
    // The non-null assertion on area relies on the filter in the effect above, which keeps only
    // listings with an area. The list is rebuilt only when the listings change.
    val mapCommunities = remember(communities) {
        communities.map { c ->
            val area = c.rules.area!!
            MapCommunity(c.id, c.name, area.lat, area.lon, area.radiusKm)
        }
    }

    // The result callback checks the permission again instead of reading the granted map. When
    // granted, it enables tracking and bumps locationKey. When refused, it stores
    // PERMISSION_NEEDED, which the tracking effect deliberately leaves in place so the message and
    // the Open settings button stay visible.
    val ask = rememberPermissionsAsk(PermissionKind.LOCATION) {
        if (hasMapLocationPermission(context)) {
            locationEnabled = true
            locationKey += 1
        } else {
            locationEnabled = false
            locationState = MapLocationState(MapLocationStatus.PERMISSION_NEEDED)
        }
    }

    // Backs the My location / Recenter button and the sheet's enable switch. It clears the
    // settings fallback hint first. With permission already held, it only bumps locationKey, which
    // restarts tracking and asks the map to recenter; without permission, it asks for both fine
    // and coarse location.
    fun requestLocation() {
        deniedForever = false
        if (hasMapLocationPermission(context)) {
            locationEnabled = true
            locationKey += 1
        } else {
            ask.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    // Chooses the app's own details page when permission is the problem, and the system location
    // settings otherwise. The new-task flag lets the start succeed from a context that is not an
    // Activity. deniedForever becomes true only when startActivity throws, which shows a written
    // fallback hint.
    fun openLocationSettings() {
        val intent = if (locationState.status == MapLocationStatus.PERMISSION_NEEDED) {
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            )
        } else {
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        }
        deniedForever = runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isFailure
    }

    // Track only when the open Map screen is actively in front.
    LaunchedEffect(online, locationEnabled, locationKey, lifecycle) {
        if (online && locationEnabled) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The state holder is passed, so tracking always reads and writes the latest value,
                // not the one captured at launch.
                trackForegroundLocation(context, locationStateHolder)
            }
        } else if (locationState.status != MapLocationStatus.PERMISSION_NEEDED) {
            locationState = MapLocationState()
        }
    }

    // Marks the map as slow when it is still loading after 20 seconds.
    LaunchedEffect(online, mapKey, appearance) {
        if (!online) return@LaunchedEffect
        delay(20_000L)
        if (loadStatus == MapLoadStatus.LOADING) loadStatus = MapLoadStatus.SLOW
    }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
            Text("Map", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = { peopleOpen = true }) {
                Icon(Icons.Default.People, "People")
            }
            TextButton(onClick = { locationSheetOpen = true }) {
                Text("Location")
            }
        }

        // No tiles are requested in this branch. Tapping Load bumps mapKey before setting online,
        // so the first canvas starts with a fresh LOADING status.
        if (!online) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Default.Map, null,
                    Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(20.dp))
                Text("A little more world.", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Explore a real map. Use My location only if you want to see where you are.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Maps load from OpenFreeMap. Tile requests reveal the area you view and your IP address to the map provider. Centering on your location reveals that area too. Map tiles may be cached on this phone.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(24.dp))
                MidnightButton(
                    {
                        mapKey += 1
                        online = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Load online map")
                }
                TextButton(onClick = { locationSheetOpen = true }) {
                    Text("About location")
                }
            }
        } else {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Keying on mapKey disposes the old canvas, along with its session, and composes a
                // new one; this is how Retry and reloading get a fresh map.
                key(mapKey) {
                    NativeMapCanvas(
                        locationState.fix,
                        locationKey,
                        appearance,
                        { loadStatus = it },
                        { peopleOpen = true },
                        mapCommunities,
                        focusedCommunity,
                        { id ->
                            selectedCommunity = communities.find { it.id == id }
                        },
                        Modifier.fillMaxSize(),
                    )
                }
                if (mapCommunities.isNotEmpty()) {
                    Surface(
                        Modifier.align(Alignment.TopStart).padding(12.dp),
                        shape = RoundedCornerShape(16.dp),
                        shadowElevation = 2.dp,
                    ) {
                        TextButton(onClick = { communityInfoOpen = true }) {
                            // Picks the ending by count: 1 gives "1 community" and 3 gives "3
                            // communities".
                            Text("🏘 ${mapCommunities.size} communit" +
                                (if (mapCommunities.size == 1) "y" else "ies"))
                        }
                    }
                }
                Surface(
                    Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    shape = RoundedCornerShape(16.dp),
                    shadowElevation = 2.dp,
                ) {
                    IconButton(onClick = { styleDialogOpen = true }) {
                        Icon(Icons.Default.Layers, "Map appearance: ${appearance.label}. Change map style")
                    }
                }
                // The banner is hidden once the map is READY, so the empty READY text is there
                // only to make the when exhaustive.
                if (loadStatus != MapLoadStatus.READY) {
                    Surface(
                        Modifier.align(Alignment.TopCenter).padding(12.dp),
                        shape = RoundedCornerShape(16.dp),
                        shadowElevation = 2.dp,
                    ) {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                            Text(
                                when (loadStatus) {
                                    MapLoadStatus.LOADING -> "Loading map…"
                                    MapLoadStatus.SLOW -> "Map is taking longer to load."
                                    MapLoadStatus.FAILED -> "Map couldn’t load. Check your connection."
                                    MapLoadStatus.READY -> ""
                                },
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Retry is offered only after the slow timer fires or the session
                            // reports failure, not during the first 20 s of loading.
                            if (loadStatus == MapLoadStatus.SLOW || loadStatus == MapLoadStatus.FAILED) {
                                TextButton(onClick = { mapKey += 1 }) { Text("Retry") }
                            }
                        }
                    }
                }
            }
            Surface(tonalElevation = 0.dp) {
                Column(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MidnightButton(
                            ::requestLocation,
                            modifier = Modifier.weight(1f),
                        ) {
                            Icon(Icons.Default.MyLocation, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            // The label reads the current fix, so the same button changes from My
                            // location to Recenter once a fix exists.
                            Text(if (locationState.fix == null) "My location" else "Recenter")
                        }
                        // Stop clears the location state and disables tracking; the tracking
                        // effect sees the new key and cancels its coroutine.
                        if (locationEnabled) {
                            TextButton({
                                locationEnabled = false
                                locationState = MapLocationState()
                            }) { Text("Stop") }
                        }
                    }
                    Text(
                        locationLabel(locationState),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Open settings is offered only for the three statuses where a system setting
                    // can help; FINDING, STALE and AVAILABLE do not show it.
                    if (locationState.status in setOf(
                            MapLocationStatus.PERMISSION_NEEDED,
                            MapLocationStatus.DEVICE_LOCATION_OFF,
                            MapLocationStatus.UNAVAILABLE,
                        )
                    ) {
                        TextButton(::openLocationSettings) { Text("Open settings") }
                    }
                    if (deniedForever) {
                        Text(
                            "Open your phone’s Settings, then Location.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            TextButton(
                onClick = { noticeOpen = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Map notice and tile policy") }
        }
    }

    // Choosing an entry stores it as focusedCommunity, which NativeMapCanvas reacts to by focusing
    // the map on that circle. Choosing the entry that is already focused leaves the state
    // unchanged, so the map does not move again.
    if (communityInfoOpen) {
        AppAlertDialog(
            { communityInfoOpen = false },
            confirmButton = { TextButton({ communityInfoOpen = false }) { Text("Close") } },
            title = { Text("Communities on the map") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        "Each circle is the area a community says it's about, rounded to about 11 km. Members' locations are never shown.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    mapCommunities.forEach { community ->
                        TextButton({
                            focusedCommunity = community
                            communityInfoOpen = false
                        }) {
                            // The lookup always finds a match because mapCommunities is built from
                            // communities, and both lists change together.
                            val listing = communities.first { it.id == community.id }
                            Text(community.name + " · " + listing.rules.area!!.label)
                        }
                    }
                }
            },
        )
    }

    // Opens when a circle on the map is tapped and closes by setting the selection back to null.
    selectedCommunity?.let { listing ->
        AppAlertDialog(
            { selectedCommunity = null },
            confirmButton = { TextButton({ selectedCommunity = null }) { Text("Close") } },
            title = { Text(listing.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("@" + listing.handle, color = MaterialTheme.colorScheme.primary)
                    Text(listing.description)
                    Text(
                        listing.rules.chips().joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "To join, open Community → Discover.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    // Picking a style updates the map through the canvas update and restarts the slow-load timer.
    // It is saved as the lowercase entry name, which MapAppearance.fromSaved reads on the next
    // open.
    if (styleDialogOpen) {
        AppAlertDialog(
            { styleDialogOpen = false },
            confirmButton = { TextButton({ styleDialogOpen = false }) { Text("Done") } },
            title = { Text("Map appearance") },
            text = {
                Column {
                    MapAppearance.entries.forEach { entry ->
                        TextButton({
                            appearance = entry
                            styleDialogOpen = false
                            preferences.edit { putString("style", entry.name.lowercase()) }
                        }) { Text((if (entry == appearance) "● " else "○ ") + entry.label) }
                    }
                }
            },
        )
    }

    // The enable callback behaves differently offline: turning location on there only closes the
    // sheet, because tracking needs the online map. Turning it on while online requests location,
    // and turning it off clears tracking in either case.
    if (locationSheetOpen) {
        LocationSharingSheet(
            online,
            online && locationEnabled,
            { enabled ->
                if (enabled && online) {
                    requestLocation()
                } else if (enabled) {
                    locationSheetOpen = false
                } else {
                    locationEnabled = false
                    locationState = MapLocationState()
                }
            },
            {
                locationSheetOpen = false
                sharingOffOpen = true
            },
            { locationSheetOpen = false },
        )
    }

    // Shows only the user's own entry. Show me bumps locationKey to recenter on the current fix
    // and closes the dialog.
    if (peopleOpen) {
        AppAlertDialog(
            { peopleOpen = false },
            confirmButton = {
                TextButton({
                    peopleOpen = false
                    locationSheetOpen = true
                }) { Text("Location settings") }
            },
            dismissButton = { TextButton({ peopleOpen = false }) { Text("Close") } },
            title = { Text("People") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            Modifier.size(44.dp),
                            shape = CircleShape,
                            color = Color(0xFF1F3A5F),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(Icons.Default.Person, null, tint = Color.White)
                            }
                        }
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text("You", fontWeight = FontWeight.SemiBold)
                            Text(
                                if (locationState.fix != null) "Only visible on this phone" else "Not currently shown",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Text(locationLabel(locationState), style = MaterialTheme.typography.bodySmall)
                    if (locationState.fix != null) {
                        TextButton({
                            locationKey += 1
                            peopleOpen = false
                        }) { Text("Show me") }
                    }
                    HorizontalDivider()
                    Text("People sharing with you", style = MaterialTheme.typography.titleSmall)
                    Text("No connections yet. Nobody else is shown and your location is not being shared with other app users.")
                    Text(
                        "A person's name will identify their share. State, region and distance shares will show only their approved area or label—not an exact pin. Live pins require a current, approved live share.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    // Close online map returns to the offline intro. Setting online to false removes the canvas
    // from composition, which disposes its session, and it also cancels tracking and the slow-load
    // timer.
    if (sharingOffOpen) {
        AppAlertDialog(
            { sharingOffOpen = false },
            confirmButton = { TextButton({ sharingOffOpen = false }) { Text("Close") } },
            title = { Text("Sharing off") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Sharing with friends is off.", fontWeight = FontWeight.SemiBold)
                    Text("My location shows your device’s estimate while this map is open. It stops updating in the background or when you leave. A shaded circle shows estimated accuracy; it is not an exact boundary.")
                    Text("Use Stop to remove your location dot. Your map view stays where you left it until you close the map.")
                    Text("Online tiles reveal the area you view to OpenFreeMap and its delivery network. This app does not attach your profile, contacts, wallet, or verification proofs to map requests.")
                    Text("You can save audience, precision, time and safety-radius choices from Sharing off. Friend sharing, mutual approvals and applied safety-zone masking still need a connected sharing service. Saving preferences does not send your location.")
                    if (!online) {
                        Text("Close this panel and tap Load online map before turning on Show me on this map.")
                    }
                    if (online) {
                        TextButton({
                            locationEnabled = false
                            locationState = MapLocationState()
                            online = false
                            sharingOffOpen = false
                        }) { Text("Close online map") }
                    }
                    MapExternalLink("Map provider privacy", "https://openfreemap.org/privacy/")
                }
            },
        )
    }

    if (noticeOpen) {
        AppAlertDialog(
            { noticeOpen = false },
            confirmButton = { TextButton({ noticeOpen = false }) { Text("Close") } },
            title = { Text("Map notice") },
            text = { Text("Map tiles are provided by OpenFreeMap.") },
        )
    }
}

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
    // The session is created once, so its callbacks go through these updated states and always
    // call the newest lambdas the parent passed.
    val onCommunitySelectedState = rememberUpdatedState(onCommunitySelected)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val onLoadState = rememberUpdatedState(onLoad)
    val onYouSelectedState = rememberUpdatedState(onYouSelected)
    // Font scale is read here so that a change in the system text size rebuilds the session with
    // matching label sizes.
    val fontScale = LocalDensity.current.fontScale
    // No session when the map can't be created; nothing is drawn then.
    val session = remember(context, fontScale) {
        try {
            NativeMapSession(
                context = context,
                onLoad = { onLoadState.value(it) },
                onYouSelected = { onYouSelectedState.value() },
                onCommunitySelected = { onCommunitySelectedState.value(it) },
                labelFontScale = fontScale,
                initialAppearance = appearance
            )
        } catch (e: RuntimeException) {
            null
        } catch (e: LinkageError) {
            null
        }
    }
    // Forwards resume, pause and destroy to the session. Because a lifecycle replays missed events
    // to a newly added observer, a session created while the screen is already resumed still
    // receives onResume.
    DisposableEffect(session, lifecycleOwner) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
            when (e) {
                androidx.lifecycle.Lifecycle.Event.ON_RESUME -> session?.onResume(lifecycleOwner)
                androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> session?.onPause(lifecycleOwner)
                androidx.lifecycle.Lifecycle.Event.ON_DESTROY -> session?.onDestroy(lifecycleOwner)
                else -> Unit
            }
        }
        // Without a session the map cannot load, so the failure is reported through the latest
        // callback.
        if (session == null) onLoadState.value(MapLoadStatus.FAILED)
        lifecycleOwner.lifecycle.addObserver(obs)
        // Besides destroying the session, the dispose step swaps its callbacks for no-ops, so late
        // events from a discarded session cannot change this screen's state.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            session?.onDestroy(lifecycleOwner)
            session?.onLoad = {}
            session?.onYouSelected = {}
            session?.onCommunitySelected = {}
        }
    }
    // Pushes the community list to the session each time the list or the session changes.
    LaunchedEffect(session, communities) { session?.setCommunities(communities) }
    // A null focus does nothing; a new focus moves the map to that community's centre and radius.
    LaunchedEffect(session, focus) {
        focus?.let { session?.focus(it.lat, it.lon, it.radiusKm) }
    }
    // When no session could be created, this Box stays empty, and the FAILED status set by the
    // effect shows the error banner with Retry.
    Box(modifier = modifier) {
        session?.let { s ->
            key(s) {
                // key(s) ensures that a new session's view replaces the old one instead of reusing
                // a factory result from the old session. The update applies the appearance and the
                // latest fix and centre request each time one of them changes.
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
                    // Zoom controls exist only alongside a live session and act on it directly.
                    IconButton(onClick = { s.zoom(true) }) { Icon(Icons.Default.Add, "Zoom in") }
                    IconButton(onClick = { s.zoom(false) }) { Icon(Icons.Default.Remove, "Zoom out") }
                }
            }
        }
    }
}

// Ties the native map session to the lifecycle owner; reports a failed load when no session exists.
private fun nativeMapEffect(
    scope: DisposableEffectScope,
    session: NativeMapSession?,
    owner: LifecycleOwner,
    state: State<(MapLoadStatus) -> Unit>
): DisposableEffectResult {
    if (session == null) {
        state.value(MapLoadStatus.FAILED)
    } else {
        owner.lifecycle.addObserver(session)
    }
    return scope.onDispose {
        if (session != null) {
            owner.lifecycle.removeObserver(session)
        }
    }
}

/**
 * Turns a location state into the line shown under the location button and in the People dialog.
 */
private fun locationLabel(state: MapLocationState): String = when (state.status) {
    MapLocationStatus.OFF -> "Location off · Nothing shared with friends"
    MapLocationStatus.FINDING -> "Finding your location…"
    MapLocationStatus.AVAILABLE -> {
        val fix = state.fix
        if (fix != null) {
            // Converts metres to feet and rounds up to the next 10 ft: 12 m is 39.37 ft, which
            // gives 3.937 tens, rounded up to 4, so 40 ft. An accuracy of 0 m shows 0 ft.
            val safeAccuracyFeet = ceil(fix.accuracyMeters * 3.28084 / 10).toInt() * 10
            listOf(
                when {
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

/**
 * Opens the link in any app that handles ACTION_VIEW. If none exists, the label changes to a
 * notice and stays that way while this button remains composed.
 */
@Composable
internal fun MapExternalLink(label: String, url: String) {
    val context = LocalContext.current
    val failed = remember { mutableStateOf(false) }
    TextButton(
        onClick = {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: ActivityNotFoundException) {
                failed.value = true
            }
        }
    ) {
        Text(if (failed.value) "No browser available" else label)
    }
}
