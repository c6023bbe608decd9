package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Reset the "already published" marker so that [publishIfNeeded] uploads the verified record again.
 */
internal suspend fun publishAfterVerify(
    context: Context,
    ui: VerifyUi,
    publishNote: MutableState<String?>,
) {
    // Zero clears the marker, so publishIfNeeded uploads again.
    VerificationPrefs.setPublishedFor(context, 0L)
    // Throws unless ui is VerifyUi.Verified.
    publishNote.publishIfNeeded(context, (ui as VerifyUi.Verified).record)
}
