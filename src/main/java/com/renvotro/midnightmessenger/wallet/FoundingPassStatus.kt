/*
 * The four lifecycle states a founding privacy pass can be in.
 */
package com.renvotro.midnightmessenger.wallet

enum class FoundingPassStatus {
    ELIGIBLE,
    ACTIVE,
    EXPIRED,
    REVOKED,
}
