package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.LiveLocation
import com.renvotro.midnightmessenger.ui.PermissionAsk
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a lambda, so nothing runs until it is invoked. Each invocation passes the same captured
 * arguments, in parameter order, to shareLiveLocationDialogGo.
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
