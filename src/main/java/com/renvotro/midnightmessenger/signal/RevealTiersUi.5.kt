package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.location.hasMapLocationPermission
import com.renvotro.midnightmessenger.signalpilot.AreaCircle
import com.renvotro.midnightmessenger.signalpilot.MeetupSpots
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.PermissionAsk
import com.renvotro.midnightmessenger.ui.PermissionKind
import com.renvotro.midnightmessenger.ui.rememberPermissionsAsk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Label of the area button: shows progress while a fix is being taken,
 * otherwise offers to add an area or to update the one already set.
 */
@Composable
private fun RowScope.AreaButtonLabel(area: AreaCircle?, searching: MutableState<Boolean>) {
    Text(
        when {
            // Progress wins over the area state, so the label ignores area while a fix is being
            // taken.
            isFinding(searching) -> stringResource(R.string.prof_finding)
            area == null -> stringResource(R.string.prof_area_add_mine)
            else -> stringResource(R.string.prof_update)
        },
    )
}

// ── Reply by area ───────────────────────────────────────────────────────

private fun areaNote(note: MutableState<String?>): String? = note.value

private fun onAreaButtonClick(
    context: Context,
    ask: PermissionAsk,
    showEditor: MutableState<Boolean>,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    note: MutableState<String?>,
    onSendArea: (AreaCircle) -> Unit,
) {
    // The editor is hidden whether a fix is taken now or permission is asked first.
    setEditorShown(showEditor, false)
    if (context.hasMapLocationPermission()) {
        captureApproximateArea(scope, searching, note, context, onSendArea)
    } else {
        // Only coarse location is requested; no capture happens on this click without the
        // permission.
        ask.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

/**
 * Takes one location fix, turns it into an approximate area and reports
 * the outcome in the note.
 */
private fun captureApproximateArea(
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    note: MutableState<String?>,
    context: Context,
    onSendArea: (AreaCircle) -> Unit,
) {
    // Busy is set and the old note cleared before the coroutine starts, so the button shows
    // progress at once and no stale outcome lingers.
    setBusy(searching, true)
    setAreaNote(note, null)
    scope.launch {
        val fix = oneFix(context)
        // A missing fix ends the attempt here, so busy must be cleared before the early return or
        // the label would stay on "finding".
        if (fix == null) {
            setAreaNote(note, context.getString(R.string.prof_area_no_location))
            setBusy(searching, false)
            return@launch
        }
        val area = SignalMessaging.approximateArea(
            context, fix.latitude, fix.longitude,
        )
        if (area == null) {
            setAreaNote(note, context.getString(R.string.prof_area_failed))
        } else {
            // The area is handed to onSendArea before the note reports it as added.
            onSendArea(area)
            setAreaNote(note, context.getString(R.string.prof_area_added))
        }
        // Reached for both a found and a failed area, so busy always ends after a fix was
        // obtained.
        setBusy(searching, false)
    }
}

// ── Meetup spot ─────────────────────────────────────────────────────────

@Composable
fun MeetupSpotDialog(
    peerAccountId: String,
    peerName: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val permissionChanged = remember { mutableStateOf(false) }
    // The meetup duration starts at the MeetupSpots default.
    val duration = remember { mutableLongStateOf(MeetupSpots.DEFAULT_DURATION_MS) }
    val detailsShown = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    val ask = rememberPermissionsAsk(PermissionKind.LOCATION) {
        // The callback checks the permission again because the request can come back denied.
        if (context.hasMapLocationPermission()) {
            shareMeetupSpot(
                scope, searching, result, context, peerAccountId,
                onClose, permissionChanged, name, duration,
            )
        } else {
            // On denial the pending flag is cleared and the reason goes into the note; nothing is
            // shared.
            setPermissionPending(permissionChanged, false)
            setMeetupNote(result, context.getString(R.string.prof_meetup_permission_denied))
        }
    }
    AppAlertDialog(
        onDismissRequest = {
            dismissDialog(onClose, searching)
        },
        confirmButton = {
            MeetupSpotConfirm(context, ask, scope, peerAccountId, onClose, searching, name, permissionChanged, detailsShown, result, duration)
        },
        dismissButton = { MeetupSpotDismiss(onClose, searching, detailsShown) },
        title = { MeetupSpotTitle(peerName, detailsShown) },
        text = { MeetupSpotText(peerName, detailsShown, name, permissionChanged, duration, result) },
    )
}

private fun setBusy(searching: MutableState<Boolean>, busy: Boolean) {
    searching.value = busy
}

private fun isEditorShown(showEditor: MutableState<Boolean>): Boolean = showEditor.value

private fun setEditorShown(showEditor: MutableState<Boolean>, shown: Boolean) {
    showEditor.value = shown
}

private fun isFinding(searching: MutableState<Boolean>): Boolean = searching.value
