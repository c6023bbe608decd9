/*
 * Synchronously checks carrier-dialer availability and reads the SMS setup, returning both as a
 * pair; PhoneServicesLoader runs it on Dispatchers.IO.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import com.renvotro.midnightmessenger.calling.AndroidCarrierDialer
import com.renvotro.midnightmessenger.carrier.AndroidSmsSetup
import com.renvotro.midnightmessenger.carrier.SmsSetupSnapshot

internal class PhoneServicesLoad(
    private val context: Context,
) : () -> Pair<Boolean, SmsSetupSnapshot?> {
    override fun invoke(): Pair<Boolean, SmsSetupSnapshot?> {
        val smsDialer = AndroidCarrierDialer.available(context)
        // Any exception from reading becomes a null snapshot, but the dialer check above is
        // unguarded.
        val setup = runCatching { AndroidSmsSetup.read(context) }.getOrNull()
        return smsDialer to setup
    }
}
