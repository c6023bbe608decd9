/*
 * Internal suspending helper that takes a SignInApi.Passkey item and passes only its id, with the
 * context, to SignalMessaging.removePasskey.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.SignInApi

internal suspend fun removePasskeyOfItem(context: Context, item: SignInApi.Passkey) =
    SignalMessaging.removePasskey(context, item.id)
