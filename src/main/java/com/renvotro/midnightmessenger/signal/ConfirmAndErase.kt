package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

/** Erase if the confirm word passes, then clear busy and confirm state. */
internal suspend fun confirmAndErase(
    word: String,
    context: Context,
    alsoWallet: Boolean,
    busy: MutableState<Boolean>,
    asking: MutableState<Boolean>,
) {
    EmergencyErase.runIfConfirmed(word) { SignalMessaging.emergencyErase(context, alsoWallet) }
    // Busy and confirm state reset whether or not the word passed.
    busy.value = false
    asking.value = false
}
