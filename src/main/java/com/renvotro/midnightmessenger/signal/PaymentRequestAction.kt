package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import java.math.BigInteger

/**
 * Sends the drafted payment request, stores its error and stops the spinner;
 * closes the sheet when no error was reported.
 */
internal suspend fun sendPaymentRequestAndReport(
    context: Context,
    peerAccountId: String,
    baseUnits: BigInteger?,
    onClose: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A null amount stays null rather than becoming the text "null".
    val sendError = SignalMessaging
        .sendPaymentRequest(context, peerAccountId, baseUnits?.toString())
    error.value = sendError
    busy.value = false
    // The spinner stops before this check, whether or not sending failed.
    if (error.value == null) onClose()
}
