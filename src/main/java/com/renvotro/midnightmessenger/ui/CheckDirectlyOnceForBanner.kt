package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Check directly once, then clear the busy flag. */
internal suspend fun checkDirectlyOnceForBanner(context: Context, busy: MutableState<Boolean>) {
    SignalMessaging.checkDirectlyOnce(context)
    // Set only after the check returns, keeping the banner busy meanwhile.
    busy.value = false
}
