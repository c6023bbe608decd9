/*
 * The checks are layered: isConsistent builds on isAuthenticLiveSnapshot, and readiness tests
 * connection phase, then consistency, then freshness against a caller-supplied clock, then
 * balance. mayAutomaticallyUseDust only returns readiness's flag, and capacityFraction reuses
 * isConsistent for a 0 to 1 gauge. The object holds no mutable state, so calls can come in any
 * order.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant

// Decides whether a wallet snapshot may be shown as live wallet data and
// whether its DUST may be used for private proofs. Non-SDK origins, incomplete
// sync, missing timestamps, negative amounts, and inconsistent capacity are
// rejected.
object MidnightSnapshotPolicy {
    /**
     * A snapshot exactly two minutes old still passes, because readiness treats only a strictly
     * greater age as stale.
     */
    private val maximumAdvisoryAge: Duration = Duration.ofMinutes(2)

    fun isAuthenticLiveSnapshot(snapshot: MidnightWalletSnapshot): Boolean {
        if (snapshot.origin != WalletDataOrigin.OFFICIAL_WALLET_SDK) {
            return false
        }
        if (
            !snapshot.isSynced ||
            snapshot.network == null ||
            snapshot.updatedAt == null
        ) {
            return false
        }
        // All five amounts must be present and at least zero; a single null or negative value
        // rejects the snapshot, while zero passes.
        return listOf(
            snapshot.nightAvailable,
            snapshot.nightRegistered,
            snapshot.dustAvailable,
            snapshot.dustCapacity,
            snapshot.dailyDustRegeneration
        ).all { amount ->
            amount != null && amount >= BigDecimal.ZERO
        }
    }

    fun isConsistent(snapshot: MidnightWalletSnapshot): Boolean {
        if (!isAuthenticLiveSnapshot(snapshot)) {
            return false
        }
        // The non-null assertions hold because the authenticity check already rejected null
        // amounts; equality passes, e.g. 5 available of 5.
        return snapshot.dustAvailable!! <= snapshot.dustCapacity!!
    }

    fun mayAutomaticallyUseDust(
        snapshot: MidnightWalletSnapshot,
        now: Instant
    ): Boolean = readiness(snapshot, now).mayCreatePrivateProof

    /**
     * The zero-capacity case returns 0 so the division never divides by zero. Otherwise, e.g. 1
     * available of 3 gives 0.333333, rounded down to six places.
     */
    fun capacityFraction(snapshot: MidnightWalletSnapshot): Float =
        if (
            !isConsistent(snapshot) ||
            snapshot.phase != MidnightConnectionPhase.READY ||
            snapshot.dustCapacity!!.signum() == 0
        ) {
            0f
        } else {
            (snapshot.dustAvailable!!
                .divide(snapshot.dustCapacity, 6, RoundingMode.DOWN)
                .toFloat())
                .coerceIn(0f, 1f)
        }

    /**
     * The first matching case wins, so phase states take priority over data problems, and data
     * problems over staleness.
     */
    fun readiness(snapshot: MidnightWalletSnapshot, now: Instant): DustReadinessStatus = when {
        snapshot.phase == MidnightConnectionPhase.NOT_CONNECTED -> DustReadinessStatus(
            state = DustReadiness.CONNECT_WALLET,
            title = "Connect the network",
            explanation = "Connect your wallet to check proof capacity.",
            mayCreatePrivateProof = false
        )
        snapshot.phase == MidnightConnectionPhase.CONNECTING -> DustReadinessStatus(
            state = DustReadiness.CONNECTING,
            title = "Connecting",
            explanation = "Connecting to the Preview test network.",
            mayCreatePrivateProof = false
        )
        snapshot.phase == MidnightConnectionPhase.SYNCING -> DustReadinessStatus(
            state = DustReadiness.SYNCING,
            title = "Synchronizing",
            explanation = "Checking NIGHT, DUST, and recent wallet activity.",
            mayCreatePrivateProof = false
        )
        // ERROR and DEGRADED are explicit technical states. They must precede
        // the general consistency check so an incomplete last-known snapshot is
        // never described as merely "data unavailable".
        snapshot.phase == MidnightConnectionPhase.ERROR ||
            snapshot.phase == MidnightConnectionPhase.DEGRADED -> DustReadinessStatus(
            state = DustReadiness.UNAVAILABLE,
            title = "Privacy network unavailable",
            explanation = "Messaging still works. Proofs pause safely until Midnight reconnects.",
            mayCreatePrivateProof = false
        )
        !isConsistent(snapshot) -> DustReadinessStatus(
            state = DustReadiness.UNAVAILABLE,
            title = "Wallet data unavailable",
            explanation = "Wallet values did not pass consistency checks. Proofs remain paused.",
            mayCreatePrivateProof = false
        )
        // updatedAt is non-null here because isConsistent passed; a future timestamp also counts
        // as stale, and an age of 121 seconds exceeds the limit.
        snapshot.updatedAt!!.isAfter(now) ||
            Duration.between(snapshot.updatedAt, now) > maximumAdvisoryAge ->
            DustReadinessStatus(
                state = DustReadiness.STALE,
                title = "Refresh required",
                explanation = "Wallet information is too old to approve a proof safely.",
                mayCreatePrivateProof = false
            )
        // signum is zero for any scale of zero, such as 0.00.
        snapshot.dustAvailable!!.signum() == 0 -> DustReadinessStatus(
            state = DustReadiness.EMPTY,
            title = "DUST is regenerating",
            explanation = "Proofs pause; messages and calls continue normally.",
            mayCreatePrivateProof = false
        )
        else -> DustReadinessStatus(
            state = DustReadiness.READY,
            title = "Privacy ready",
            explanation = "You have fresh DUST capacity for selective privacy.",
            mayCreatePrivateProof = true
        )
    }
}
