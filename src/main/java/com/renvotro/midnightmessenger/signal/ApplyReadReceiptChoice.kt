/*
 * Hands one peer's read-receipt choice, null included, to SignalMessaging, then calls onClose.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

suspend fun applyReadReceiptChoice(
    context: Context,
    peerAccountId: String,
    choice: Boolean?,
    onClose: () -> Unit,
) {
    SignalMessaging.setReadReceiptsFor(context, peerAccountId, choice)
    // Reached only after the setting call returns, so an exception there skips onClose.
    onClose()
}
