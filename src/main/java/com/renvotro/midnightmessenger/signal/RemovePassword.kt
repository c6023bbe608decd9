/*
 * Internal suspending wrapper forwarding the context to SignalMessaging.removePassword, returning
 * its result.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

internal suspend fun removePassword(context: Context) = SignalMessaging.removePassword(context)
