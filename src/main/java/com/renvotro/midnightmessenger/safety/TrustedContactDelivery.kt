/*
 * Names the two ways a trusted contact can receive delivery.
 */
package com.renvotro.midnightmessenger.safety

enum class TrustedContactDelivery {
    MIDNIGHT_PRIVATE,
    FALLBACK_SMS,
}
