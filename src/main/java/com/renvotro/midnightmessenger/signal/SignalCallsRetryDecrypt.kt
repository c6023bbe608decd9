package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Reconnects the current call with the same session key after a frame failed to decrypt.
 */
internal suspend fun retryDecrypt(
    app: Context,
    gen: Long,
    state: CallState,
    key: ByteArray,
) = SignalCalls.connect(app, gen, state.callId, key, state.video, !state.privateRoute, true)
