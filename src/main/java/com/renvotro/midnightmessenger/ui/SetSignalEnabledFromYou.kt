/*
 * Suspends on SignalMessaging.setEnabled with a fixed true, so it never disables.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.signal.SignalMessaging

suspend fun setSignalEnabledFromYou(context: Context) = SignalMessaging.setEnabled(context, true)
