/*
 * Validates an MMS draft before sending. It checks the SIM, the carrier limit, the attachment
 * count, readiness, the SIM match, the type, and then the sizes, in that order, which decides the
 * message shown when several checks fail.
 */
package com.renvotro.midnightmessenger.carrier

/** Preflight checks for an MMS review; returns the first problem found, or null. */
object MmsReviewPolicy {
    fun problem(parts: List<MmsReviewPart>, textBytes: Int, subscriptionId: Int, maximum: Int): String? =
        when {
            subscriptionId < 0 -> "Choose an active SIM."
            maximum !in 64_000..5_000_000 -> "Carrier size configuration is unavailable."
            parts.size !in 1..10 -> "Choose between one and ten attachments."
            parts.any { !it.ready } -> "Wait for media preparation to finish."
            // A part with no subscriptionId passes this check for any SIM.
            parts.any { it.subscriptionId != null && it.subscriptionId != subscriptionId } ->
                "An attachment was prepared for a different SIM. Remove it and add it again for this line."
            parts.any { !PlatformMmsPolicy.types.containsKey(it.mime) } ->
                "This file type cannot be sent as MMS here. Use a supported picture, short audio or prepared MP4 video."
            textBytes < 0 || parts.any { it.bytes <= 0 || it.bytes > maximum } ->
                "An attachment exceeds the carrier limit or is empty. Choose a smaller file."
            // Equality is rejected as well: parts of 40,000 and 20,000 bytes plus 4,000 text
            // bytes, against a 64,000 maximum, total 64,000 and fail.
            parts.sumOf { it.bytes } + textBytes >= maximum ->
                "The combined media and text exceed the carrier limit. Remove an attachment or choose smaller media."
            else -> null
        }
}
