package com.renvotro.midnightmessenger.mesh

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signal.LocalErase
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Emergency sign-out: sign the account out, then erase the local device state if needed. */
internal suspend fun runPanicSignOut(
    context: Context,
    accountResult: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The result is stored before the null check, so the UI sees it even when the erase follows.
    accountResult.value = SignalMessaging.signOut(context, true)
    // Without a sign-out result, still erase this phone's local state;
    // failures of the erase are ignored.
    if (accountResult.value == null) {
        runCatching { LocalErase.eraseLocal(context, false) }
    }
    // Reached whether or not the erase ran or failed; an exception from signOut skips it and
    // leaves busy set.
    busy.value = false
}
