package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatPayload

// Sends the payment request, stores the returned error and clears the busy flag.
internal suspend fun sendPaymentAsk(
    context: Context,
    peerAccountId: String,
    amount: String?,
    asset: ChatPayload.PayAsset?,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The returned message is stored as is. Busy clears only after the send call returns.
    error.value = SignalMessaging.sendPaymentRequest(context, peerAccountId, amount, asset = asset)
    busy.value = false
}
