/*
 * Turns signal messaging on by passing true to its enabled setting.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

suspend fun enableSignalMessaging(context: Context) {
    SignalMessaging.setEnabled(context, true)
}
