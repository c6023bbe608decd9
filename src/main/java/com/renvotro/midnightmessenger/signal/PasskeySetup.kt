/*
 * Every path clears passkeyBusy before returning, and passkeyNote carries the result the user
 * sees. reload is bumped only after a successful save, so anything keyed on it refreshes.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R

/** Set up a brand-new passkey: fetch create-options → platform UI → save. */
public suspend fun passkeySetup(
    context: Context,
    passkeyNote: MutableState<String>,
    reload: MutableState<Int>,
    passkeyBusy: MutableState<Boolean>,
) {
    val optsRes = SignalMessaging.passkeyCreateOptions()
    // Only failures classed as passkeys-unavailable stop here. Other failures leave opts null, and
    // that null outcome falls through to the else branch below.
    if (optsRes.isFailure && SignalMessaging.passkeysUnavailable(optsRes.exceptionOrNull())) {
        passkeyNote.value = context.getString(R.string.ver_c_passkey_unavailable)
        passkeyBusy.value = false
        return
    }
    val opts = optsRes.getOrNull()
    when (val out = opts?.let { Passkeys.create(context, it.optionsJson) }) {
        is Passkeys.Outcome.Done -> {
            val err = SignalMessaging.savePasskey(out.responseJson, Passkeys.nickname())
            passkeyNote.value = err ?: context.getString(R.string.ver_c_passkey_saved)
            if (err == null) reload.value = reload.value + 1
            passkeyBusy.value = false
        }
        is Passkeys.Outcome.Failed -> {
            passkeyNote.value = out.message
            passkeyBusy.value = false
        }
        else -> {
            // A cancelled prompt stays silent. A null outcome, or any other outcome, shows the
            // unavailable note.
            if (out != Passkeys.Outcome.Cancelled) {
                passkeyNote.value = context.getString(R.string.onb_passkey_unavailable)
            }
            passkeyBusy.value = false
        }
    }
}
