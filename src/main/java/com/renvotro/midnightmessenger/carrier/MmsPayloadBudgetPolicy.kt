/*
 * Turns a carrier's maximum MMS size into a media budget by subtracting a reserve for the
 * envelope, recipients and text. resolve reads the limit for a SIM subscription and uses the
 * conservative default when the id is null or negative or the read fails.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context

object MmsPayloadBudgetPolicy {
    const val CONSERVATIVE_CARRIER_MAXIMUM_BYTES = 600_000
    private const val BASE_ENVELOPE_BYTES = 18_000
    private const val BYTES_PER_RECIPIENT = 1_000
    private const val MINIMUM_MEDIA_BYTES = 64_000

    fun calculate(
        carrierMaximumBytes: Int,
        recipientCount: Int = 1,
        textBytes: Int = 0,
        source: String = "Carrier"
    ): MmsPayloadBudget {
        // Limits under 64,000, including zero or negative ones, are replaced by 600,000.
        val carrier = carrierMaximumBytes.takeIf { it >= MINIMUM_MEDIA_BYTES }
            ?: CONSERVATIVE_CARRIER_MAXIMUM_BYTES
        // The reserve is capped so media keeps at least 64,000 bytes. For example, a 600,000 limit
        // with 2 recipients and 500 text bytes gives a reserve of 20,500 and 579,500 media bytes.
        val reserved = (
            BASE_ENVELOPE_BYTES +
                recipientCount.coerceAtLeast(1) * BYTES_PER_RECIPIENT +
                textBytes.coerceAtLeast(0)
            ).coerceAtMost(carrier - MINIMUM_MEDIA_BYTES)
        return MmsPayloadBudget(carrier, carrier - reserved, reserved, source)
    }

    fun resolve(context: Context, subscriptionId: Int?): MmsPayloadBudget {
        return if (subscriptionId != null && subscriptionId >= 0) {
            AndroidMmsCarrierConfiguration.readMaximumMessageBytes(context, subscriptionId)
                .fold(
                    onSuccess = { calculate(it, source = "SIM carrier") },
                    onFailure = { calculate(CONSERVATIVE_CARRIER_MAXIMUM_BYTES, source = "Safe default") }
                )
        } else {
            calculate(CONSERVATIVE_CARRIER_MAXIMUM_BYTES, source = "Safe default")
        }
    }
}
