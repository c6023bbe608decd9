/*
 * Turns typing indicators on or off through SignalMessaging.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

suspend fun setTypingIndicatorsAction(context: Context, on: Boolean) {
    SignalMessaging.setTypingIndicators(context, on)
}
