/*
 * Suspending wrapper that returns SignalMessaging.load's result for the given context.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.signal.SignalMessaging

suspend fun loadSignalMessagingFromYou(context: Context) = SignalMessaging.load(context)
