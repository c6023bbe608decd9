package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

/** Hand the code to the password manager and put the result in the note. */
internal suspend fun saveRecoveryCode(context: Context, code: String, note: MutableState<String?>) {
    // With no username known, an empty one is passed rather than skipping the save.
    val username = SignalMessaging.myUsername().orEmpty()
    note.value = RecoveryClipboard.saveToPasswordManager(context, username, code)
}
