/*
 * Counted reliability outcomes; their declaration order fixes the count positions in the encoded
 * snapshot.
 */
package com.renvotro.midnightmessenger.carrier

enum class SmsReliabilityEvent {
    INCOMING_SAVED,
    INCOMING_FAILED,
    SEND_HANDOFF,
    SEND_REJECTED,
    SENT_CONFIRMED,
    SENT_FAILED,
    DELIVERY_CONFIRMED,
    DELIVERY_UNCONFIRMED,
    ALERT_POSTED,
    ALERT_SKIPPED,
    ROLE_READY,
    ROLE_MISSING,
}
