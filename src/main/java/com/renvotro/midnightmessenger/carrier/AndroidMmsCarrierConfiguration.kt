/*
 * Offers carrier MMS settings for a subscription. Reading the full configuration always returns a
 * failure, while the size limit comes from the CarrierConfig bundle for that subscription id,
 * wrapped in a Result.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.telephony.CarrierConfigManager

object AndroidMmsCarrierConfiguration {
    /** Always fails: no reviewed carrier MMS settings provider is connected. */
    fun read(context: Context, subscriptionId: Int): Result<MmsCarrierConfiguration> =
        Result.failure(IllegalStateException("Reviewed carrier MMS settings provider is not connected"))

    /** Reads the carrier's MMS size limit for the subscription from CarrierConfig. */
    fun readMaximumMessageBytes(context: Context, subscriptionId: Int): Result<Int> = runCatching {
        require(subscriptionId >= 0) { "A valid SIM subscription is required" }
        val manager = context.getSystemService(CarrierConfigManager::class.java)
            ?: error("Carrier configuration service is unavailable")
        // A SecurityException from the carrier config service becomes a failed Result, and so does
        // a null bundle.
        val bundle = try {
            manager.getConfigForSubId(subscriptionId)
        } catch (e: SecurityException) {
            error("Carrier configuration permission is unavailable")
        } ?: error("Carrier MMS configuration is unavailable")
        // A missing key defaults to 0, which the check turns into a failure.
        bundle.getInt("maxMessageSize", 0).also { require(it > 0) { "Carrier MMS size limit is unavailable" } }
    }
}
