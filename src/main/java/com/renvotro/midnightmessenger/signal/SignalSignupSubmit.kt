/*
 * Registers an account from the signup form's state, then writes the register result into error
 * and clears busy. A claim code goes in as entered with no invite code, and an invite code is
 * normalized first. A blank display name falls back to the username.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun submitSignup(
    kind: SignupCode,
    context: Context,
    trimmed: String,
    username: MutableState<String>,
    name: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A claim code is passed as entered; an invite code is normalized first.
    val result = if (kind == SignupCode.CLAIM) {
        SignalMessaging.register(
            context,
            inviteCode = null,
            username = username.value,
            displayName = name.value.ifBlank { username.value },
            claim = trimmed,
        )
    } else {
        SignalMessaging.register(
            context,
            inviteCode = InviteCodes.normalize(trimmed),
            username = username.value,
            displayName = name.value.ifBlank { username.value },
        )
    }
    // busy is cleared only after register returns, so it stays set if register throws.
    error.value = result
    busy.value = false
}
