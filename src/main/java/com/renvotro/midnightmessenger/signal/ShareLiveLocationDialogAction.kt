/*
 * Turns the share dialog's Share tap into a chain of gates, where each unmet one sets a dialog
 * flag and returns, so the user answers it and taps Share again. Only when every gate passes is
 * the share started in a coroutine, and its result either fills the error, asks for location all
 * the time, or closes the dialog.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.LiveLocation
import com.renvotro.midnightmessenger.ui.PermissionAsk
import kotlinx.coroutines.CoroutineScope
import android.Manifest
import kotlinx.coroutines.launch

/**
 * Returns a closure instead of running the steps, so every tap rereads the MutableState values as
 * they stand at that moment.
 */
fun shareLiveLocationDialogAction(
    precision: LiveLocation.Precision,
    context: Context,
    permission: PermissionAsk,
    exactOk: MutableState<Boolean>,
    confirmExact: MutableState<Boolean>,
    disclosed: MutableState<Boolean>,
    duration: MutableState<LiveLocation.Duration>,
    disclose: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    peerAccountId: String,
    onClose: () -> Unit,
    settings: MutableState<LiveLocation.Settings?>,
    continued: MutableState<Boolean>,
    askAlways: MutableState<Boolean>,
): () -> Unit = {
    shareLiveLocationDialogGo(
        precision, context, permission, exactOk, confirmExact, disclosed, duration, disclose, scope,
        busy, error, peerAccountId, onClose, settings, continued, askAlways
    )
}

/**
 * The share dialog's Share: exact precision needs its confirmation first, location permission is
 * asked when missing, and sharing all the time shows the background disclosure once. Then the
 * share starts; on success the dialog closes, unless Android still has to allow location all the
 * time, which [askAlways] then asks for.
 */
internal fun shareLiveLocationDialogGo(
    precision: LiveLocation.Precision,
    context: Context,
    permission: PermissionAsk,
    exactOk: MutableState<Boolean>,
    confirmExact: MutableState<Boolean>,
    disclosed: MutableState<Boolean>,
    duration: MutableState<LiveLocation.Duration>,
    disclose: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    peerAccountId: String,
    onClose: () -> Unit,
    settings: MutableState<LiveLocation.Settings?>,
    continued: MutableState<Boolean>,
    askAlways: MutableState<Boolean>,
) {
    // A tap while a start is in flight does nothing; busy is cleared only inside the launched
    // coroutine.
    if (busy.value) return
    if (precision == LiveLocation.Precision.EXACT && !exactOk.value) {
        confirmExact.value = true
        return
    }
    if (!LiveLocationEngine.hasForegroundPermission(context)) {
        // Fine and coarse are asked together; this tap ends here, and sharing waits for a later
        // tap once permission exists.
        permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        return
    }
    // Read once so the disclosure check, the start and askAfterStart all use the same duration
    // even if the state changes meanwhile.
    val chosen = duration.value
    val offered = LiveLocationEngine.backgroundOffered(context)
    val allowed = LiveLocationEngine.hasBackgroundPermission(context)
    if (BackgroundLocationDisclosure.needed(chosen.background, offered, allowed) && !disclosed.value) {
        disclose.value = true
        return
    }
    // Set before launching so repeated taps hit the guard above.
    busy.value = true
    error.value = null
    scope.launch {
        // A non-null result is a message shown in the dialog; null means the share started.
        val problem = SignalMessaging.startLiveLocation(context, peerAccountId, chosen, precision)
        busy.value = false
        if (problem != null) {
            error.value = problem
            return@launch
        }
        // When true, the dialog stays open to ask for background location instead of closing.
        askAlways.value = BackgroundLocationDisclosure.askAfterStart(chosen.background, continued.value, offered, allowed)
        if (!askAlways.value) onClose()
    }
}
