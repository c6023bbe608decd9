/*
 * Suspending wrapper that loads SignalMessaging for the given context and returns its result.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.signal.SignalMessaging

suspend fun loadSignalMessaging(context: Context) = SignalMessaging.load(context)
