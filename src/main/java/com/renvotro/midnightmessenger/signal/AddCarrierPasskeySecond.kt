/*
 * Private suspending wrapper that passes the context straight to addCarrierPasskey.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

private suspend fun addCarrierPasskeySecond(context: Context) = addCarrierPasskey(context)
