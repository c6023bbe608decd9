package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Loads the stored Signal messaging state. */
suspend fun loadSignalMessaging(context: Context) = SignalMessaging.load(context)
