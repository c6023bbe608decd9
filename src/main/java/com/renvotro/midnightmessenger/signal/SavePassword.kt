package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/** Sets the sign-in password. Returns the answer given, or the saved message when there is none. */
internal suspend fun savePassword(context: Context, password: String): String =
    SignalMessaging.setPassword(context, password) ?: context.getString(R.string.login_password_saved)
