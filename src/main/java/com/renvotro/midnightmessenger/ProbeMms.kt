/*
 * Checks whether MMS works for a SIM. It resolves the subscription on the IO dispatcher, then
 * briefly takes and releases the MMS cellular network. It passes a localized success or failure
 * string to onResult.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.carrier.AndroidSmsPlanning
import com.renvotro.midnightmessenger.carrier.MmsCellularNetwork
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.probeMms(
    subscriptionId: Int?,
    onResult: (String) -> Unit
) {
    val result = runCatching {
        val subscription = withContext(Dispatchers.IO) {
            AndroidSmsPlanning.prepare(
                context = this@probeMms,
                text = "MMS",
                requested = subscriptionId
            ).subscriptionId
        }
        // Acquiring and releasing the lease is enough to show the MMS network is reachable.
        MmsCellularNetwork(this@probeMms).acquire(subscription).use { }
        getString(R.string.main_mms_probe_ok)
    }
    onResult(
        result.getOrElse {
            // Cancellation is rethrown so the coroutine stops, instead of being reported as a
            // probe failure.
            if (it is CancellationException) throw it
            getString(R.string.main_mms_probe_failed)
        }
    )
}
