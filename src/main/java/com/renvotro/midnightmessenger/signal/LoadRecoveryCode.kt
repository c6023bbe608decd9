package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

/** Create a recovery code and put the result in the note. */
internal suspend fun loadRecoveryCode(context: Context, note: MutableState<String?>) {
    // The returned text, possibly null, replaces whatever the note showed before.
    note.value = SignalMessaging.createRecoveryCode(context)
}
