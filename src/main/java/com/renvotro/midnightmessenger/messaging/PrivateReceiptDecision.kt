/*
 * Outcomes of PrivateReceiptPolicy.evaluate, one per failed check plus ACCEPT.
 */
package com.renvotro.midnightmessenger.messaging

enum class PrivateReceiptDecision {
    ACCEPT,
    INVALID_SIGNATURE,
    WRONG_MESSAGE,
    WRONG_DEVICE,
    FUTURE_TIMESTAMP,
    READ_RECEIPTS_DISABLED,
}
