/*
 * Two encryption states: required, or carrier unavailable.
 */
package com.renvotro.midnightmessenger.messaging

enum class EncryptionRequirement {
    REQUIRED,
    CARRIER_UNAVAILABLE,
}
