package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.location.hasMapLocationPermission
import com.renvotro.midnightmessenger.ui.PermissionAsk
import kotlinx.coroutines.CoroutineScope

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
    extraState: MutableState<Boolean>,
    spotIdState: MutableLongState,
) {
    // Disabled while a share is running, and when the spot text is blank with location off, since
    // there would be nothing to share.
    val enabled = !isSharing(sharingState) &&
        (spotNameText(spotTextState).isNotBlank() || isLocationShared(locationState))
    // The state holders are read when the button is tapped, so the lambda sees current values
    // without being rebuilt for each state change.
    val onClick = remember(context, ask, scope, spotName, onDone) {
        { onShareClick(context, ask, confirmState, locationState, scope, sharingState, extraState, spotName, onDone, spotTextState, spotIdState) }
    }
    TextButton(onClick = onClick, enabled = enabled) {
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
    extraState: MutableState<Boolean>,
    spotName: String,
    onDone: () -> Unit,
    spotTextState: MutableState<String>,
    spotIdState: MutableLongState,
) {
    // The first tap only switches to the review step. Later taps share, or ask for permission when
    // the location is shared but not granted. Permission must be settled before sharing starts.
    when {
        !isConfirming(confirmState) -> setConfirming(confirmState, true)
        // This branch only launches the request. Sharing waits for a later tap, once the
        // permission check passes.
        isLocationShared(locationState) && !hasMapLocationPermission(context) -> ask.launch(
            arrayOf(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
            )
        )
        else -> shareMeetupSpot(scope, sharingState, extraState, context, spotName, onDone, locationState, spotTextState, spotIdState)
    }
}

@Composable
private fun CancelButton(
    onDismiss: () -> Unit,
    sharingState: MutableState<Boolean>,
    confirmState: MutableState<Boolean>,
) {
    // Disabled while sharing, so the dialog can't be dismissed or stepped back mid-share.
    val enabled = !isSharing(sharingState)
    val onClick = remember(onDismiss) { { onCancelClick(onDismiss, confirmState) } }
    TextButton(onClick = onClick, enabled = enabled) {
        val label = if (isConfirming(confirmState)) R.string.action_back else R.string.action_cancel
        Text(stringResource(label))
    }
}

/** From the confirm step, "Back" returns to the form; otherwise dismiss the dialog. */
private fun onCancelClick(onDismiss: () -> Unit, confirmState: MutableState<Boolean>) {
    // Only the confirm flag is cleared, so the form keeps what was entered.
    if (isConfirming(confirmState)) setConfirming(confirmState, false) else onDismiss()
}

// --- Adult media placeholder -------------------

/** Placeholder shown in place of hidden adult media; tapping it calls [onReveal]. */
@Composable
fun AdultMediaPlaceholder(onReveal: () -> Unit) {
    val s = stringResource(R.string.prof_adult_hidden_cd)
    val shape = RoundedCornerShape(18.dp)
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    // Remembered by the description text, so the semantics lambda changes only when the string
    // does.
    val semanticsAction: SemanticsPropertyReceiver.() -> Unit = remember(s) { { contentDescription = s } }
    // The surface has no visible content, so the content description is all that tells screen
    // readers what it is.
    Surface(
        onClick = onReveal,
        modifier = Modifier
            .widthIn(max = 300.dp)
            .semantics(properties = semanticsAction),
        shape = shape,
        color = surfaceVariant,
    ) {}
}
