/*
 * Suspends while SignalMessaging.load runs for the given context; nothing else happens here.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

suspend fun loadInbox(context: Context) {
    SignalMessaging.load(context)
}
