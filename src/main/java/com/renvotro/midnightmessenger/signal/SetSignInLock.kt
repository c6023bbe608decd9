package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Turns the sign-in lock on or off and hands back whatever the call answers. */
internal suspend fun setSignInLock(context: Context, on: Boolean): String? =
    SignalMessaging.setSignInLock(context, on)
