package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/** Try sign out, and clear confirm state only on success. */
internal suspend fun signOutAndReport(
    context: Context,
    hasCode: Boolean,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    asking: MutableState<Boolean>,
) {
    val err = SignalMessaging.signOut(context, !hasCode)
    // A null message means success and clears the old error.
    error.value = err
    busy.value = false
    // Any message keeps the confirm state open.
    if (error.value == null) asking.value = false
}
