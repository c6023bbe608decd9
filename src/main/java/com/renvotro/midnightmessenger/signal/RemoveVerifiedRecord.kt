package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

/** Delete the “Verified” record from the directory and clear the local facts. */
internal suspend fun removeVerifiedRecord(
    context: Context,
    busy: MutableState<Boolean>,
    confirmRemove: MutableState<Boolean>,
    ui: MutableState<VerifyUi>,
    publishNote: MutableState<String?>,
) {
    val result = CommunityDirectoryApi.removeVerification()
    // Closed whatever the outcome.
    busy.value = false
    confirmRemove.value = false
    if (result.isFailure) {
        // On failure the local record and facts are kept.
        publishNote.value = CommunityDirectoryApi.problem(result.exceptionOrNull())
    } else {
        // Local state is cleared only after the directory delete succeeds.
        VerificationPrefs.remember(context, VerificationRecord.NONE)
        SignalMessaging.clearVerifiedFacts(context)
        reduce(ui, VerifyEvent.Removed)
        publishNote.value = null
    }
}

/** Moves the verification screen's state on by [event], at this moment. */
private fun reduce(ui: MutableState<VerifyUi>, event: VerifyEvent) {
    ui.value = VerificationMachine.reduce(ui.value, event, System.currentTimeMillis())
}
