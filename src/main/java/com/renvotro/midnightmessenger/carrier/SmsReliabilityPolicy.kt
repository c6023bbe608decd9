/*
 * Condenses a snapshot's event counts and latest role state into a reliability summary.
 */
package com.renvotro.midnightmessenger.carrier

object SmsReliabilityPolicy {
    /**
     * Send failures add SEND_REJECTED and SENT_FAILED; the incoming-failure, sent-confirmed,
     * alert-skipped and both role counts are not used.
     */
    fun summary(value: SmsReliabilitySnapshot): SmsReliabilitySummary = SmsReliabilitySummary(
        incoming = value.count(SmsReliabilityEvent.INCOMING_SAVED),
        handedOff = value.count(SmsReliabilityEvent.SEND_HANDOFF),
        sendFailures = value.count(SmsReliabilityEvent.SEND_REJECTED) + value.count(SmsReliabilityEvent.SENT_FAILED),
        delivered = value.count(SmsReliabilityEvent.DELIVERY_CONFIRMED),
        deliveryUnconfirmed = value.count(SmsReliabilityEvent.DELIVERY_UNCONFIRMED),
        alerts = value.count(SmsReliabilityEvent.ALERT_POSTED),
        latestRoleReady = value.lastRoleReady,
    )
}
