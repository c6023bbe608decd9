/*
 * Private suspending wrapper that passes the context straight to addCarrierPasskey.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

private suspend fun addCarrierPasskeyFirst(context: Context) = addCarrierPasskey(context)
