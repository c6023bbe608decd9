/*
 * Holds the actions and one picker body for a map screen, all working on state objects that the
 * caller owns and passes in. A location request either raises an attempt counter when permission
 * is already held or launches a permission request. Opening settings picks the device location
 * page or this app's details page, based on the current status. Choosing a community or an
 * appearance writes the chosen value and closes its picker.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.location.MapAppearance
import com.renvotro.midnightmessenger.location.MapCommunity
import com.renvotro.midnightmessenger.location.MapLocationState
import com.renvotro.midnightmessenger.location.MapLocationStatus
import com.renvotro.midnightmessenger.location.hasMapLocationPermission

/*
 * Starts a location attempt when permission is already granted, otherwise asks for it.
 */
internal fun requestLocation(
    context: Context,
    ask: PermissionAsk,
    needWhyDialog: MutableState<Boolean>,
    startSharing: MutableState<Boolean>,
    startAttempt: MutableIntState,
) {
    // The why-dialog flag is cleared first, so the dialog closes on both the granted path and the
    // ask path.
    needWhyDialog.value = false
    if (hasMapLocationPermission(context)) {
        startSharing.value = true
        // The counter rises on every call (2 becomes 3), so a repeated request counts as a new
        // attempt even when startSharing is already true.
        startAttempt.intValue = startAttempt.intValue + 1
    } else {
        // Fine and coarse location are asked for in one request, and the outcome arrives through
        // ask rather than here.
        ask.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    }
}

/**
 * Sends the user to the system page where location access can be changed, and sets a flag instead
 * of crashing when that page cannot be opened.
 */
internal fun openLocationSettings(
    context: Context,
    locationState: MutableState<MapLocationState>,
    couldNotOpenLocationSettings: MutableState<Boolean>,
) {
    // With device location off, the fix is the system location switch; any other status leads to
    // this app's details page, where its permissions live.
    val intent = if (locationState.value.status == MapLocationStatus.DEVICE_LOCATION_OFF) {
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // No activity handled the intent, so the flag is set for the screen to report the problem.
        couldNotOpenLocationSettings.value = true
    }
}

// Picks a community and closes the picker.
internal fun selectCommunity(
    community: MapCommunity,
    selectedCommunity: MutableState<MapCommunity>,
    communityPickerOpen: MutableState<Boolean>,
) {
    // Choosing the already selected community just writes the same value again and still closes
    // the picker.
    selectedCommunity.value = community
    communityPickerOpen.value = false
}

// Lists the map appearances as radio rows; picking one saves it and closes the picker.
@Composable
private fun appearanceOptions(
    preferences: SharedPreferences,
    mapStyle: MutableState<MapAppearance>,
    appearancePickerOpen: MutableState<Boolean>,
) {
    // The column scrolls, so every option stays reachable when the list is taller than the space
    // it gets.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text("Light makes streets and places easier to see. This changes only the map.")
        // One row per enum entry, in declaration order, and the row whose entry equals mapStyle
        // shows as selected.
        for (appearance in MapAppearance.entries) {
            // A row click sets mapStyle, saves the entry name under the "style" key with apply(),
            // and closes the picker; the 56dp minimum height keeps each row easy to tap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = mapStyle.value == appearance,
                        role = Role.RadioButton,
                        onClick = {
                            mapStyle.value = appearance
                            preferences.edit().putString("style", appearance.name).apply()
                            appearancePickerOpen.value = false
                        },
                    )
                    .heightIn(min = 56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row click handles the choice; the icon is left out of focus so it is not
                // announced twice.
                RadioButton(selected = mapStyle.value == appearance, onClick = null)
                // The start padding keeps the label apart from the radio icon.
                Text(appearance.label, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}
