/*
 * Classifies a credential record's health at a caller-supplied instant and builds renewal
 * reminders and status cards from that classification. reminderDue and statusCard both call health
 * first, so the order of its checks decides every result downstream. Time comes only from the now
 * parameter, so the results are repeatable for a fixed instant.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Duration
import java.time.Instant
import kotlin.ranges.coerceAtLeast

object CredentialLifecyclePolicy {
    /**
     * These are the only remaining-day counts that trigger a reminder; any other count gives no
     * reminder.
     */
    val reminderDays: List<Long> = listOf(30, 14, 7, 1)
    private val renewSoonWindow: Duration = Duration.ofDays(30)

    fun health(record: PrivateCredentialRecord?, now: Instant): CredentialHealth = when {
        record == null -> CredentialHealth.NOT_VERIFIED
        record.revokedAt != null -> CredentialHealth.REVOKED
        // An expiry exactly at now counts as expired, because isAfter is strict.
        !record.expiresAt.isAfter(now) -> CredentialHealth.EXPIRED
        // The bound is inclusive: exactly 30 days left is RENEW_SOON, while 30 days and one second
        // left is ACTIVE.
        Duration.between(now, record.expiresAt) <= renewSoonWindow -> CredentialHealth.RENEW_SOON
        else -> CredentialHealth.ACTIVE
    }

    fun reminderDue(record: PrivateCredentialRecord, now: Instant): Long? {
        if (health(record, now) !in setOf(CredentialHealth.ACTIVE, CredentialHealth.RENEW_SOON)) return null
        // toDays truncates, so 7 days and 23 hours left gives 7 and matches the 7-day reminder.
        val daysRemaining = Duration.between(now, record.expiresAt).toDays().coerceAtLeast(0L)
        return reminderDays.firstOrNull { it == daysRemaining }
    }

    fun statusCard(kind: CredentialKind, record: PrivateCredentialRecord?, now: Instant): CredentialStatusCard {
        val health = health(record, now)
        val title = when (kind) {
            CredentialKind.PHOTO -> "Photo verification"
            CredentialKind.GOVERNMENT_ID -> "Government ID"
            CredentialKind.AGE_18_PLUS -> "Age 18+"
            CredentialKind.AGE_21_PLUS -> "Age 21+"
            CredentialKind.VERIFIED_HUMAN -> "Verified human"
        }
        val explanation = when (health) {
            CredentialHealth.NOT_VERIFIED ->
                if (kind == CredentialKind.GOVERNMENT_ID) "Optional • strengthens trust" else "Not verified"
            CredentialHealth.ACTIVE -> "Verified • personal details protected"
            CredentialHealth.RENEW_SOON -> "Still verified • renew soon"
            CredentialHealth.EXPIRED -> "Expired • private features paused"
            CredentialHealth.REVOKED -> "Revoked • no longer accepted"
        }
        val renewalLabel = if (record != null && health == CredentialHealth.RENEW_SOON) {
            val days = Duration.between(now, record.expiresAt).toDays().coerceAtLeast(0L)
            "Renews in $days days"
        } else null
        return CredentialStatusCard(kind, health, title, explanation, renewalLabel)
    }
}
