/*
 * Builds the Compose pieces of a profile and chat surface: a legend of the four reveal tiers, the
 * interest section for a peer, an approximate-area picker and its circle view, a two-step
 * meetup-spot dialog, and the chips and placeholder for hidden adult media. Screen state lives in
 * remembered MutableState holders that the composables create and then pass to small private
 * helpers, which read or set them from click handlers and coroutines. Location work always runs
 * the same way: check the map-location permission, otherwise launch a permission request whose
 * callback checks again, then take one foreground fix with a 20-second limit and report the
 * outcome as a note. While that work runs, a busy flag disables the buttons that would start it
 * again.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Audience
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.renvotro.midnightmessenger.location.foregroundMapLocations
import com.renvotro.midnightmessenger.location.LocalMapFix
import com.renvotro.midnightmessenger.signalpilot.AreaCircle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.renvotro.midnightmessenger.location.hasMapLocationPermission
import com.renvotro.midnightmessenger.signalpilot.ProfileField
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.PermissionKind
import com.renvotro.midnightmessenger.ui.rememberPermissionsAsk
import android.Manifest
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.mutableLongStateOf
import com.renvotro.midnightmessenger.signalpilot.MeetupSpots
import com.renvotro.midnightmessenger.ui.PermissionAsk
import androidx.compose.runtime.MutableLongState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.material3.FilterChip
import com.renvotro.midnightmessenger.signalpilot.AdultMediaPolicy
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.ui.res.pluralStringResource

/** String resource naming the reveal tier of the given audience. */
fun tierNameRes(level: Audience): Int = when (level) {
    // The when has no else branch, so it must cover every Audience value; a new value will not
    // compile until it is mapped to a tier name here.
    Audience.EVERYONE -> R.string.prof_tier_discovery
    Audience.MUTUAL   -> R.string.prof_tier_mutual
    Audience.CONTACTS -> R.string.prof_tier_connected
    Audience.ONLY_ME  -> R.string.prof_tier_only_you
}

/** Inline panel explaining the reveal tiers. */
@Composable
fun RevealTiersExplainer(modifier: Modifier = Modifier) {
    // Lists the tiers in a fixed order, widest first, using the same name strings that tierNameRes
    // returns, so the legend matches labels shown elsewhere.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.secondaryContainer
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                stringResource(R.string.prof_tiers_title),
                fontWeight = FontWeight.SemiBold,
                fontSize = MaterialTheme.typography.titleSmall.fontSize,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
            Spacer(Modifier.height(8.dp))
            // Each line pairs an emoji with a tier name and its description; the row is laid out
            // by TierLine.
            TierLine("🌐", stringResource(R.string.prof_tier_discovery), stringResource(R.string.prof_tier_discovery_desc))
            TierLine("🤝", stringResource(R.string.prof_tier_mutual), stringResource(R.string.prof_tier_mutual_desc))
            TierLine("💬", stringResource(R.string.prof_tier_connected), stringResource(R.string.prof_tier_connected_desc))
            TierLine("🔒", stringResource(R.string.prof_tier_only_you), stringResource(R.string.prof_tier_only_you_desc))
        }
    }
}

/**
 * Draws one legend row, with the icon on the left and title over body on the right. The text uses
 * onSecondaryContainer, so it is meant to sit on a secondaryContainer surface like the one in
 * RevealTiersExplainer.
 */
@Composable
internal fun TierLine(icon: String, title: String, body: String) {
    Row {
        Text(icon, fontSize = com.renvotro.midnightmessenger.ui.AppType.titleMedium, modifier = Modifier.padding(end = 10.dp))
        Column {
            Text(title, fontWeight = FontWeight.Medium, fontSize = com.renvotro.midnightmessenger.ui.AppType.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer)
            Text(body, fontSize = com.renvotro.midnightmessenger.ui.AppType.labelMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

/**
 * Shows what the current audience lets the user and the peer see, plus one action. No button
 * appears for CONTACTS. When something is already saved it offers an edit button that sets
 * editing; otherwise a share button runs PilotRegistry.shareWithPilot. detailsOpen serves as the
 * busy flag for both buttons.
 */
@Composable
private fun InterestSectionBody(
    audience: Audience,
    hasSaved: Boolean,
    scope: CoroutineScope,
    context: Context,
    address: String,
    editing: MutableState<Boolean>,
    detailsOpen: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The heading embeds the localized tier name, found through tierNameRes, in a "you and
        // them" sentence.
        Text(
            stringResource(
                R.string.prof_interest_you_and_them,
                stringResource(tierNameRes(audience)),
            ),
            fontWeight = FontWeight.SemiBold,
        )

        // What this audience makes possible.
        when (audience) {
            Audience.CONTACTS -> Text(
                stringResource(R.string.prof_interest_connected_wallet),
                fontSize = AppType.bodySmall,
            )
            Audience.MUTUAL -> Text(
                stringResource(R.string.prof_interest_mutual),
                fontSize = AppType.bodySmall,
            )
            else -> Text(
                stringResource(R.string.prof_interest_basics),
                fontSize = AppType.bodySmall,
            )
        }

        // CONTACTS gets only the explanatory text above, and every other audience gets one button.
        if (audience != Audience.CONTACTS) {
            if (hasSaved) {
                // Tapping opens the inline field.
                OutlinedButton(
                    onClick = { setEditing(editing, true) },
                    enabled = !isDetailsOpen(detailsOpen),
                    content = { Text(stringResource(R.string.prof_interest_you_edit)) },
                )
            } else {
                // Clears the old note before launching, so a note from an earlier attempt is not
                // shown next to the new spinner.
                Button(
                    onClick = {
                        setDetailsOpen(detailsOpen, true) // instant: collapse + spinner
                        setNote(note, null)
                        scope.launch {
                            // Whatever the outcome, its note replaces the status line and the busy
                            // flag is cleared, so the button becomes usable again after both
                            // success and failure.
                            val outcome = PilotRegistry.shareWithPilot(context, address)
                            setNote(note, outcome.note)
                            setDetailsOpen(detailsOpen, false)
                        }
                    },
                    enabled = !isDetailsOpen(detailsOpen),
                    content = { Text(stringResource(R.string.prof_sp_show_profile)) },
                )
            }
        }

        // Latest status note, if any.
        currentNote(note)?.let { line ->
            Text(
                line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
}

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDetailsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setNote(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun currentNote(state: MutableState<String?>): String? = state.value

/**
 * Works like the share button in InterestSectionBody, but first leaves edit mode. The field
 * collapses to the spinner at once, and the note is then set from the share outcome.
 */
private fun onSecondaryClick(
    scope: CoroutineScope,
    editing: MutableState<Boolean>,
    detailsOpen: MutableState<Boolean>,
    context: Context,
    address: String,
    note: MutableState<String?>,
) {
    setEditing(editing, false)
    setDetailsOpen(detailsOpen, true) // instant: collapse to spinner
    scope.launch {
        val outcome = PilotRegistry.shareWithPilot(context, address)
        setNote(note, outcome.note)
        setDetailsOpen(detailsOpen, false)
    }
}

/**
 * A meeting point, drawn as an approximate region rather than a pin. The radius is annotated, so the
 * reader can see how much is being claimed.
 */
@Composable
fun AreaCircleView(area: AreaCircle, neighborhood: String?) {
    // String.format uses the device's default locale, so the value is rounded to one decimal place
    // and written with the local decimal separator.
    val radiusLabel = stringResource(R.string.prof_area_within, "%.1f".format(1.1497824735860784))
    // A single string, the radius label plus " · neighborhood" when one is given, serves both as
    // the screen-reader description of the row and as the argument of the visible note.
    val accessible = radiusLabel + (neighborhood?.let { " · $it" } ?: "")
    Row(
        modifier = Modifier.semantics { contentDescription = accessible },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val accent = MaterialTheme.colorScheme.primary
        // Sizes are in pixels of a 56dp box. At density 2 the box is 112px, so the filled disc has
        // radius 56, the ring 54 (inset by 2 so its 3px stroke stays mostly inside), and the faint
        // centre disc 28.
        Canvas(modifier = Modifier.size(56.dp)) {
            // The region — a circle, not a point.
            drawCircle(color = accent.copy(alpha = 0.18f), radius = this.size.minDimension / 2f)
            drawCircle(
                color = accent.copy(alpha = 0.7f),
                radius = this.size.minDimension / 2f - 2f,
                style = Stroke(width = 3f),
            )
            drawCircle(
                color = accent.copy(alpha = 0.1f),
                radius = this.size.minDimension / 4f,
                center = Offset(this.size.width / 2f, this.size.height / 2f),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Without a neighborhood the generic area title is shown in its place.
            Text(text = neighborhood ?: stringResource(R.string.prof_area_title), fontWeight = FontWeight.Medium)
            Text(
                text = stringResource(R.string.prof_area_fuzzed_note, accessible),
                fontSize = AppType.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** One foreground fix, or null if none arrives within 20 seconds. */
private suspend fun oneFix(context: Context): LocalMapFix? =
    withTimeoutOrNull(20_000L) { foregroundMapLocations(context).first { it.fix != null } }?.fix

/**
 * Lets the user set, replace or remove their approximate area and reports the result through
 * onArea. Capturing goes through a consent dialog first. After that it either captures right away
 * or asks for location permission, and the permission callback captures only if the permission is
 * now actually held.
 */
@Composable
fun ApproximateAreaEditor(circle: AreaCircle?, onArea: (AreaCircle?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Whether the consent prompt is open.
    val showDialog = remember { mutableStateOf(false) }
    // requesting is the busy flag that captureApproximateArea sets while a fix is taken, and
    // message holds the latest status line.
    val requesting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // The grant map is ignored, and the permission is checked again instead, so the outcome
    // depends only on what the system reports now.
    val ask = rememberPermissionsAsk(PermissionKind.LOCATION) { _ ->
        if (hasMapLocationPermission(context)) {
            captureApproximateArea(scope, requesting, message, context, onArea)
        } else {
            message.value = context.getString(R.string.prof_area_permission_denied)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.prof_area_title),
                fontSize = AppType.bodyMedium,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            // AudienceChip for the AREA field sits at the end of the title row, after the title
            // takes the remaining width with weight 1.
            AudienceChip(ProfileField.AREA)
        }
        circle?.let { AreaCircleView(it, null) }
        Text(
            stringResource(R.string.prof_area_editor_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Disabled while a capture runs, so a second tap cannot start a parallel fix.
            OutlinedButton(
                onClick = { showDialog.value = true },
                enabled = !requesting.value,
            ) {
                // During a capture the label shows a small spinner and the "update" text;
                // otherwise the text depends on whether an area already exists.
                if (requesting.value) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.prof_area_update))
                } else if (circle != null) {
                    Text(stringResource(R.string.prof_area_update))
                } else {
                    Text(stringResource(R.string.prof_area_capture))
                }
            }
            // Remove appears only when an area exists. It reports null through onArea and sets a
            // status message, with no dialog or permission step.
            if (circle != null) {
                TextButton(onClick = {
                    onArea(null)
                    message.value = context.getString(R.string.prof_area_removed)
                }) { Text(stringResource(R.string.prof_area_remove)) }
            }
        }
        message.value?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium)
        }
    }

    // Consent prompt before capturing the area.
    if (showDialog.value) {
        // Confirming closes the dialog before capture or the permission request begins. Only
        // coarse location is requested here.
        AppAlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog.value = false
                    if (hasMapLocationPermission(context)) {
                        captureApproximateArea(scope, requesting, message, context, onArea)
                    } else {
                        ask.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                }) { Text(stringResource(R.string.reveal_consent_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) {
                    Text(stringResource(R.string.rc_cancel))
                }
            },
            title = { Text(stringResource(R.string.reveal_consent_title)) },
            text = { Text(stringResource(R.string.reveal_consent_body)) },
        )
    }
}

/**
 * Label of the area button: shows progress while a fix is being taken,
 * otherwise offers to add an area or to update the one already set.
 */
@Composable
private fun RowScope.AreaButtonLabel(area: AreaCircle?, searching: MutableState<Boolean>) {
    // The checks run in order, so "finding" wins even when an area already exists; only when idle
    // does a null area offer "add" and a set one offer "update".
    Text(
        when {
            isFinding(searching) -> stringResource(R.string.prof_finding)
            area == null -> stringResource(R.string.prof_area_add_mine)
            else -> stringResource(R.string.prof_update)
        },
    )
}

// ── Reply by area ───────────────────────────────────────────────────────

private fun areaNote(note: MutableState<String?>): String? = note.value

/**
 * Hides the editor first, then either captures at once when permission is held or asks for coarse
 * location. Capture after a grant depends on the caller's permission callback.
 */
private fun onAreaButtonClick(
    context: Context,
    ask: PermissionAsk,
    showEditor: MutableState<Boolean>,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    note: MutableState<String?>,
    onSendArea: (AreaCircle) -> Unit,
) {
    setEditorShown(showEditor, false)
    if (hasMapLocationPermission(context)) {
        captureApproximateArea(scope, searching, note, context, onSendArea)
    } else {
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
    // The busy flag goes up and the old note is cleared before the coroutine starts, so the UI
    // changes on the same frame as the tap.
    setBusy(searching, true)
    setAreaNote(note, null)
    scope.launch {
        val fix = oneFix(context)
        // No fix within 20 seconds ends the attempt with a "no location" note; the busy flag is
        // cleared here because this path returns early.
        if (fix == null) {
            setAreaNote(note, context.getString(R.string.prof_area_no_location))
            setBusy(searching, false)
            return@launch
        }
        val area = SignalMessaging.approximateArea(
            context, fix.latitude, fix.longitude,
        )
        // A null area from SignalMessaging.approximateArea counts as failure, and onSendArea is
        // called only with a non-null area, before the "added" note is set.
        if (area == null) {
            setAreaNote(note, context.getString(R.string.prof_area_failed))
        } else {
            onSendArea(area)
            setAreaNote(note, context.getString(R.string.prof_area_added))
        }
        // Reached on both the failure path and the success path, so the busy flag is never left
        // raised after a completed attempt.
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
    // The dialog keeps all of its state here and passes the holders down. permissionChanged is the
    // include-position switch, duration the chosen lifetime in milliseconds, detailsShown whether
    // the review step is showing, searching the in-flight flag, and result the last error.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val permissionChanged = remember { mutableStateOf(false) }
    val duration = remember { mutableLongStateOf(MeetupSpots.DEFAULT_DURATION_MS) }
    val detailsShown = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    // Runs after a location permission request: with permission it shares at once; without it the
    // include-position switch is turned off and a denial message shown, so the next tap would
    // share without coordinates.
    val ask = rememberPermissionsAsk(PermissionKind.LOCATION) {
        if (hasMapLocationPermission(context)) {
            meetupSpotDialogShare(
                scope, searching, result, context, peerAccountId,
                onClose, permissionChanged, name, duration,
            )
        } else {
            setMeetupIncludePosition(permissionChanged, false)
            setMeetupNote(result, context.getString(R.string.prof_meetup_permission_denied))
        }
    }
    // Dismissal through the scrim or the back gesture goes through onMeetupDismiss, which ignores
    // it while a share is in flight.
    AppAlertDialog(
        onDismissRequest = {
            onMeetupDismiss(onClose, searching)
        },
        confirmButton = {
            ShareButton(context, ask, scope, peerAccountId, onClose, searching, name, permissionChanged, detailsShown, result, duration)
        },
        dismissButton = { CancelButton(onClose, searching, detailsShown) },
        title = { MeetupSpotDialogTitle(peerName, detailsShown) },
        text = { MeetupSpotText(peerName, detailsShown, name, permissionChanged, duration, result) },
    )
}

private fun setAreaNote(note: MutableState<String?>, value: String?) {
    note.value = value
}

private fun setMeetupNote(note: MutableState<String?>, value: String?) {
    note.value = value
}

private fun setSpotId(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isSharing(state: MutableState<Boolean>): Boolean = state.value

private fun spotNameText(state: MutableState<String>): String = state.value

private fun isLocationShared(state: MutableState<Boolean>): Boolean = state.value

private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The meetup dialog's body. While filling in: the place label, whether to include your position
 * and how long the spot is shared for. Once reviewing: what [peerName] will see. Any error from the
 * last attempt shows underneath.
 */
@Composable
private fun MeetupSpotText(
    peerName: String,
    reviewing: MutableState<Boolean>,
    label: MutableState<String>,
    includePosition: MutableState<Boolean>,
    duration: MutableLongState,
    error: MutableState<String?>,
) {
    // The review step shows only a summary. The form fields are built in the other branch, and the
    // error line appears in both.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (meetupReviewing(reviewing)) {
            // Coordinates are passed as null because no fix has been taken yet, and a blank or
            // whitespace-only label becomes null.
            Text(
                MeetupSpots.describe(
                    meetupLabel(label).trim().takeIf { it.isNotEmpty() },
                    null, null, meetupDuration(duration),
                ),
                fontSize = AppType.bodyMedium,
            )
        } else {
            OutlinedTextField(
                value = meetupLabel(label),
                onValueChange = { label.value = it.take(MeetupSpots.MAX_LABEL) },
                label = ComposableSingletonsRevealTiersUiKt.`lambda$-1996919895`,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.sigb_meetup_include_position, peerName), modifier = Modifier.weight(1f))
                Switch(
                    checked = meetupIncludePosition(includePosition),
                    onCheckedChange = { setMeetupIncludePosition(includePosition, it) },
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per entry of DURATIONS_MS; a chip is selected when its value equals the
                // current duration exactly.
                MeetupSpots.DURATIONS_MS.forEach { ms ->
                    FilterChip(
                        selected = meetupDuration(duration) == ms,
                        onClick = { updateSpotIdFromPicker(ms, duration) },
                        label = { Text(pluralStringResource(R.plurals.sigb_meetup_hours, meetupSpotDialogHours(ms).toInt(), meetupSpotDialogHours(ms))) },
                    )
                }
            }
        }
        meetupError(error)?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.labelMedium) }
    }
}

private fun setBusy(searching: MutableState<Boolean>, busy: Boolean) {
    searching.value = busy
}

private fun isEditorShown(showEditor: MutableState<Boolean>): Boolean = showEditor.value

private fun setEditorShown(showEditor: MutableState<Boolean>, shown: Boolean) {
    showEditor.value = shown
}

private fun isFinding(searching: MutableState<Boolean>): Boolean = searching.value

private fun meetupLabel(state: MutableState<String>) = state.value

private fun meetupIncludePosition(state: MutableState<Boolean>) = state.value

private fun setMeetupIncludePosition(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun meetupDuration(state: MutableLongState) = state.longValue

private fun meetupReviewing(state: MutableState<Boolean>) = state.value

private fun setMeetupReviewing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun meetupBusy(state: MutableState<Boolean>) = state.value

private fun setMeetupBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun meetupError(state: MutableState<String?>) = state.value

/**
 * Integer division rounds down: 7_200_000 ms gives 2 and 5_400_000 ms gives 1. The plural form
 * uses the Int value and the format argument the Long.
 */
private fun meetupSpotDialogHours(ms: Long): Long = ms / 3_600_000

/** Optionally fetch one fix, then send the meetup with the chosen options; close on success. */
private fun meetupSpotDialogShare(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    context: android.content.Context,
    peerAccountId: String,
    onClose: () -> Unit,
    includePosition: MutableState<Boolean>,
    note: MutableState<String>,
    expiryMs: MutableLongState,
) {
    // Sets the busy flag and clears the old error before the coroutine starts, which also disables
    // the dialog's buttons and dismissal.
    sending.value = true
    error.value = null
    scope.launch {
        var lat: Double? = null
        var lon: Double? = null
        // Coordinates are attached only when the user chose to include the position.
        if (includePosition.value) {
            // Without a fix within 20 seconds the share is abandoned and an error is shown;
            // nothing is sent without coordinates when the user asked to include them.
            val fix = oneFix(context)
            if (fix == null) {
                error.value = context.getString(R.string.prof_meetup_no_location)
                sending.value = false
                return@launch
            }
            lat = fix.latitude
            lon = fix.longitude
        }
        // A blank label is sent as null, so a share that relies only on position carries no name.
        val n = note.value.trim().takeIf { it.isNotEmpty() }
        // shareMeetup returns an error string, or null on success. The dialog closes only on null,
        // and otherwise stays open showing the error.
        val err = SignalMessaging.shareMeetup(context, peerAccountId, n, lat, lon, expiryMs.longValue)
        error.value = err
        sending.value = false
        if (error.value == null) onClose()
    }
}

/** Dismisses the dialog unless a share is still in flight. */
private fun onMeetupDismiss(onClose: () -> Unit, sending: MutableState<Boolean>) {
    if (sending.value) return
    onClose()
}

@Composable
private fun MeetupSpotDialogTitle(name: String, reviewing: MutableState<Boolean>) {
    // The title names the peer only on the review step.
    val title =
        if (reviewing.value) stringResource(R.string.prof_meetup_review_title, name)
        else stringResource(R.string.prof_meetup_title)
    Text(title)
}

/**
 * Stores the chosen chip's duration in milliseconds in the dialog's duration state.
 */
private fun updateSpotIdFromPicker(value: Long, spotIdState: MutableLongState) { setSpotId(spotIdState, value) }

/** The dialog's confirm button. The first tap shows a review step; the next one requests
 * location permission when the location is to be shared and it is not yet granted,
 * otherwise it shares the meetup spot. */
@Composable
private fun ShareButton(
    context: Context,
    ask: PermissionAsk,
    scope: CoroutineScope,
    spotName: String,
    onDone: () -> Unit,
    sharingState: MutableState<Boolean>,
    spotTextState: MutableState<String>,
    locationState: MutableState<Boolean>,
    confirmState: MutableState<Boolean>,
    extraState: MutableState<String?>,
    spotIdState: MutableLongState,
) {
    // Sharing needs a non-blank label or the position switch turned on. With a label of "  " and
    // the switch off, the button is disabled.
    val enabled = !isSharing(sharingState) &&
        (spotNameText(spotTextState).isNotBlank() || isLocationShared(locationState))
    // The lambda is rebuilt only when one of these keys changes. The state holders it captures are
    // read at tap time, so it always sees the current step, switch and label.
    val onClick = remember(context, ask, scope, spotName, onDone) {
        { onShareClick(context, ask, confirmState, locationState, scope, sharingState, extraState, spotName, onDone, spotTextState, spotIdState) }
    }
    TextButton(onClick = onClick, enabled = enabled) {
        // Before review the label is "review"; after it, the label reads "sharing" while the
        // request runs and "share" otherwise.
        val textRes = when {
            !isConfirming(confirmState) -> R.string.prof_review
            isSharing(sharingState) -> R.string.prof_sharing
            else -> R.string.action_share
        }
        Text(stringResource(textRes))
    }
}

/** Advances the confirm flow, requesting location permission before sharing the location. */
private fun onShareClick(
    context: Context,
    ask: PermissionAsk,
    confirmState: MutableState<Boolean>,
    locationState: MutableState<Boolean>,
    scope: CoroutineScope,
    sharingState: MutableState<Boolean>,
    extraState: MutableState<String?>,
    spotName: String,
    onDone: () -> Unit,
    spotTextState: MutableState<String>,
    spotIdState: MutableLongState,
) {
    // The first tap only moves to review. A later tap asks for fine and coarse location when the
    // position is wanted but not yet permitted, and in every other case it shares. The permission
    // callback in MeetupSpotDialog takes over after the request.
    when {
        !isConfirming(confirmState) -> setConfirming(confirmState, true)
        isLocationShared(locationState) && !hasMapLocationPermission(context) -> ask.launch(
            arrayOf(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
            )
        )
        else -> meetupSpotDialogShare(scope, sharingState, extraState, context, spotName, onDone, locationState, spotTextState, spotIdState)
    }
}

@Composable
private fun CancelButton(
    onDismiss: () -> Unit,
    sharingState: MutableState<Boolean>,
    confirmState: MutableState<Boolean>,
) {
    // Disabled during a share, which together with onMeetupDismiss keeps the dialog from closing
    // while the request runs.
    val enabled = !isSharing(sharingState)
    // Keyed only on onDismiss; the review flag is read when the click happens, so Back and Cancel
    // always act on the current step.
    val onClick = remember(onDismiss) { { onCancelClick(onDismiss, confirmState) } }
    TextButton(onClick = onClick, enabled = enabled) {
        val label = if (isConfirming(confirmState)) R.string.action_back else R.string.action_cancel
        Text(stringResource(label))
    }
}

/** From the confirm step, "Back" returns to the form; otherwise dismiss the dialog. */
private fun onCancelClick(onDismiss: () -> Unit, confirmState: MutableState<Boolean>) {
    // Leaving review keeps the label, switch and duration as they were, so the form comes back
    // filled in.
    if (isConfirming(confirmState)) setConfirming(confirmState, false) else onDismiss()
}

// --- Adult media placeholder -------------------

/** Placeholder shown in place of hidden adult media; tapping it calls [onReveal]. */
@Composable
fun AdultMediaPlaceholder(onReveal: () -> Unit) {
    // The content description is the only description of this empty surface for screen readers,
    // and the semantics lambda is rebuilt only when that string changes.
    val s = stringResource(R.string.prof_adult_hidden_cd)
    val shape = RoundedCornerShape(18.dp)
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    val semanticsAction: SemanticsPropertyReceiver.() -> Unit = remember(s) { { contentDescription = s } }
    // The surface itself is clickable and holds no content. Its width is capped at 300dp, and a
    // tap only calls onReveal, which owns the actual reveal.
    Surface(
        onClick = onReveal,
        modifier = Modifier
            .widthIn(max = 300.dp)
            .semantics(properties = semanticsAction),
        shape = shape,
        color = surfaceVariant,
    ) {}
}

// Row of chips for choosing how long revealed adult media stays visible.
@Composable
fun AdultTimerRow(selected: Int, onSelect: (Int) -> Unit) {
    // Shows a short intro line above one chip per AdultMediaPolicy.TIMER_CHOICES entry, with
    // values in seconds.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.prof_adult_timer_intro),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is selected only when its value equals selected exactly; a value not in
            // TIMER_CHOICES leaves every chip unselected.
            AdultMediaPolicy.TIMER_CHOICES.forEach { seconds ->
                FilterChip(
                    selected = selected == seconds,
                    onClick = { onSelect(seconds) },
                    label = {
                        // Known durations (1 hour, 24 hours, 7 days) use localized labels.
                        val label = when (seconds) {
                            3600 -> stringResource(R.string.prof_timer_1_hour)
                            86400 -> stringResource(R.string.prof_timer_24_hours)
                            // Any other value gets its label from AdultMediaPolicy.timerLabel.
                            604800 -> stringResource(R.string.prof_timer_7_days)
                            else -> AdultMediaPolicy.timerLabel(seconds)
                        }
                        Text(label)
                    },
                )
            }
        }
    }
}
