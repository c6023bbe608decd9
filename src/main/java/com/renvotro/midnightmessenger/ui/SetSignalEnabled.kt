package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Enables Signal messaging. */
suspend fun setSignalEnabled(context: Context) = SignalMessaging.setEnabled(context, true)
