/*
 * Validates a receipt through ordered checks and returns the first failure: signature, message,
 * device, timestamp, then the read-receipt setting.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

object PrivateReceiptPolicy {

    fun evaluate(
        receipt: PrivateReceipt,
        expectedMessageCommitment: String,
        expectedRecipientDevices: Set<String>,
        readReceiptsEnabled: Boolean,
        now: Instant,
    ): PrivateReceiptDecision {
        if (!receipt.signatureValid) {
            return PrivateReceiptDecision.INVALID_SIGNATURE
        }
        if (receipt.messageCommitment != expectedMessageCommitment) {
            return PrivateReceiptDecision.WRONG_MESSAGE
        }
        if (receipt.recipientDeviceId !in expectedRecipientDevices) {
            return PrivateReceiptDecision.WRONG_DEVICE
        }
        // A receipt stamped exactly at now is accepted; only strictly later instants fail.
        if (receipt.occurredAt > now) {
            return PrivateReceiptDecision.FUTURE_TIMESTAMP
        }
        // DELIVERED receipts pass regardless of the setting; only READ receipts are refused when
        // it is disabled.
        if (receipt.kind == PrivateReceiptKind.READ && !readReceiptsEnabled) {
            return PrivateReceiptDecision.READ_RECEIPTS_DISABLED
        }
        return PrivateReceiptDecision.ACCEPT
    }
}
