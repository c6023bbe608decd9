/*
 * Internal suspending wrapper forwarding the context to SignalMessaging.totpRemove, returning its
 * result.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

internal suspend fun totpRemove(context: Context) = SignalMessaging.totpRemove(context)
