/*
 * Private suspending wrapper passing context and id unchanged to SignalMessaging.removePasskey.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

private suspend fun removePasskeyById(context: Context, id: String) = SignalMessaging.removePasskey(context, id)
