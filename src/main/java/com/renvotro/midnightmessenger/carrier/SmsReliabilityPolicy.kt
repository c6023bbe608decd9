package com.renvotro.midnightmessenger.carrier

object SmsReliabilityPolicy {
    /**
     * failed sums SEND_REJECTED and SENT_FAILED; INCOMING_FAILED, SENT_CONFIRMED, ALERT_SKIPPED
     * and role counts are left out.
     */
    fun summary(value: SmsReliabilitySnapshot): SmsReliabilitySummary = SmsReliabilitySummary(
        incomingSaved = value.count(SmsReliabilityEvent.INCOMING_SAVED),
        handoffConfirmed = value.count(SmsReliabilityEvent.SEND_HANDOFF),
        failed = value.count(SmsReliabilityEvent.SEND_REJECTED) + value.count(SmsReliabilityEvent.SENT_FAILED),
        deliveryConfirmed = value.count(SmsReliabilityEvent.DELIVERY_CONFIRMED),
        deliveryUnconfirmed = value.count(SmsReliabilityEvent.DELIVERY_UNCONFIRMED),
        alertsPosted = value.count(SmsReliabilityEvent.ALERT_POSTED),
        roleReady = value.lastRoleReady,
    )
}
