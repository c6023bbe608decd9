package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
 * Integer division truncates toward zero, so 5_400_000 ms shows as 1 hour and anything under
 * 3_600_000 shows as 0.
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
    // Set before launching so a dismiss during the fetch or send is ignored, and any earlier error
    // is cleared first.
    sending.value = true
    error.value = null
    scope.launch {
        var lat: Double? = null
        var lon: Double? = null
        // Coordinates are attached only when the user chose to include the position.
        if (includePosition.value) {
            val fix = oneFix(context)
            if (fix == null) {
                error.value = context.getString(R.string.prof_meetup_no_location)
                sending.value = false
                // A missing fix aborts the whole share rather than sending without coordinates,
                // and clears sending so the user can retry or dismiss.
                return@launch
            }
            lat = fix.latitude
            lon = fix.longitude
        }
        // A blank or whitespace-only note is sent as null.
        val n = note.value.trim().takeIf { it.isNotEmpty() }
        val err = SignalMessaging.shareMeetup(context, peerAccountId, n, lat, lon, expiryMs.longValue)
        error.value = err
        sending.value = false
        // shareMeetup returns null on success; any returned string stays shown and keeps the
        // dialog open.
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
    val title =
        if (reviewing.value) stringResource(R.string.prof_meetup_review_title, name)
        else stringResource(R.string.prof_meetup_title)
    Text(title)
}
