/*
 * Obtains a cellular network that has the MMS capability and is bound to one SIM subscription,
 * suspending until the system offers one. acquire builds the request, registers a callback and
 * resumes with a Lease whose close unregisters that same callback. The caller must close the lease
 * to give the network back. If the coroutine is cancelled first, including by the 30-second
 * timeout, the cancellation handler unregisters the callback instead.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TelephonyNetworkSpecifier
import android.os.Build
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal class MmsCellularNetwork(private val context: Context) {
    /**
     * When the 30 000 ms limit passes, withTimeout cancels the suspended block, which runs the
     * invokeOnCancellation handler below.
     */
    suspend fun acquire(subscriptionId: Int): Lease = withTimeout(30_000) {
        require(subscriptionId >= 0) { "A valid SIM subscription is required" }
        // TelephonyNetworkSpecifier, used in buildRequest, exists only from API 30 (R), so older
        // devices fail fast here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw UnsupportedOperationException("SIM-bound direct MMS transport requires Android 11 or newer")
        }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: throw IOException("Connectivity service is unavailable")
        val request = buildRequest(subscriptionId)
        suspendCancellableCoroutine { continuation ->
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (continuation.isActive) {
                        // Only the first onAvailable resumes the coroutine, because the isActive
                        // check prevents a second resume that would throw. The lease captures this
                        // callback, so closing it releases the request.
                        continuation.resume(Lease(network) { runCatching { connectivity.unregisterNetworkCallback(this) } })
                    }
                }

                override fun onUnavailable() {
                    if (continuation.isActive) continuation.resumeWithException(IOException("Carrier MMS network is unavailable"))
                }
            }
            // The handler is attached before requestNetwork, so a cancellation at any point
            // unregisters the callback. runCatching swallows any exception thrown by that
            // unregister call.
            continuation.invokeOnCancellation { runCatching { connectivity.unregisterNetworkCallback(callback) } }
            connectivity.requestNetwork(request, callback)
        }
    }

    private fun buildRequest(subscriptionId: Int): NetworkRequest =
        NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_MMS)
            .setNetworkSpecifier(
                TelephonyNetworkSpecifier.Builder()
                    .setSubscriptionId(subscriptionId)
                    .build(),
            )
            .build()

    /**
     * close runs the release lambda that acquire supplied, so a lease is meant to be closed once,
     * for example by use {}.
     */
    class Lease internal constructor(val network: Network, private val release: () -> Unit) : AutoCloseable {
        override fun close() = release()
    }
}
