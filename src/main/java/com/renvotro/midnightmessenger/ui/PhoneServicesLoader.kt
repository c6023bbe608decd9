/*
 * Publishes phone-service status into three Compose states. It first sets loading and clears the
 * old values, then runs PhoneServicesLoad on Dispatchers.IO. It writes the results back on the
 * caller's context and clears loading.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.carrier.SmsSetupSnapshot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

internal class PhoneServicesLoader(
    private val loading: MutableState<Boolean>,
    private val setup: MutableState<SmsSetupSnapshot?>,
    private val dialer: MutableState<Boolean?>,
    private val context: Context,
) : suspend () -> Nothing {
    override suspend operator fun invoke(): Nothing {
        loading.value = true
        setup.value = null
        dialer.value = null
        // If the load throws, the exception propagates, loading stays true and both values stay
        // null.
        val (smsDialer, carrierSetup) =
            withContext(context = Dispatchers.IO) {
                PhoneServicesLoad(context = context).invoke()
            }
        dialer.value = smsDialer
        setup.value = carrierSetup
        loading.value = false
        // Stays suspended until the caller's scope is cancelled.
        awaitCancellation()
    }
}
