/*
 * Turns one wallet snapshot into a DustOperationsView by running checks in a fixed order: the
 * snapshot must be authentic and live, balances must be revealed, the four stored amounts must be
 * consistent, and MidnightSnapshotPolicy.readiness must report a usable state at `now`. Each
 * failed check returns early with only availability, title and detail, so the amount fields keep
 * their null defaults. Only a LIVE result carries amounts, a fill fraction and minutes until full,
 * which timeUntilFullLabel turns into text.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant

object DustOperationsPolicy {
    fun resolve(
        snapshot: MidnightWalletSnapshot,
        balancesRevealed: Boolean,
        now: Instant
    ): DustOperationsView {
        if (!MidnightSnapshotPolicy.isAuthenticLiveSnapshot(snapshot)) {
            return DustOperationsView(
                availability = DustOperationsAvailability.CONNECT_WALLET,
                title = "Connect the network",
                detail = "Live wallet data is required before DUST capacity can be calculated."
            )
        }

        if (!balancesRevealed) {
            return DustOperationsView(
                availability = DustOperationsAvailability.UNLOCK_TO_VIEW,
                title = "Balances protected",
                detail = "Unlock balances to view registered NIGHT, DUST capacity and regeneration."
            )
        }

        // If any of these four fields is null, the `!!` throws here.
        val available = snapshot.dustAvailable!!
        val capacity = snapshot.dustCapacity!!
        val regeneration = snapshot.dailyDustRegeneration!!
        val registeredNight = snapshot.nightRegistered!!
        // Available DUST must lie between zero and capacity, and regeneration must not be
        // negative. Any other case is reported as INVALID before readiness is consulted.
        if (
            capacity < BigDecimal.ZERO ||
            available < BigDecimal.ZERO ||
            available > capacity ||
            regeneration < BigDecimal.ZERO
        ) {
            return DustOperationsView(
                availability = DustOperationsAvailability.INVALID,
                title = "Wallet data unavailable",
                detail = "The synchronized values did not pass the local consistency check. Refresh before using a proof."
            )
        }

        val readiness = MidnightSnapshotPolicy.readiness(snapshot, now)
        // READY and EMPTY both count as LIVE, and STALE needs a refresh. Every other readiness
        // state maps to INVALID.
        val availability = when (readiness.state) {
            DustReadiness.READY -> DustOperationsAvailability.LIVE
            DustReadiness.EMPTY -> DustOperationsAvailability.LIVE
            DustReadiness.STALE -> DustOperationsAvailability.REFRESH_REQUIRED
            else -> DustOperationsAvailability.INVALID
        }
        // Any result that is not LIVE hides the amounts.
        if (availability != DustOperationsAvailability.LIVE) {
            return DustOperationsView(
                availability = availability,
                title = when (availability) {
                    DustOperationsAvailability.REFRESH_REQUIRED -> "Refresh wallet data"
                    else -> "Wallet data unavailable"
                },
                detail = "Balances are hidden until a fresh, synchronized wallet snapshot is available. Proofs remain paused."
            )
        }

        // Zero capacity gives 0 instead of dividing by zero. For example, 3 of 8 gives 0.375,
        // truncated to six decimals and clamped to the range 0..1.
        val fraction = if (capacity.signum() == 0) {
            0f
        } else {
            (
                available.divide(capacity, 6, RoundingMode.DOWN)
                    .toFloat()
                    .coerceIn(0f, 1f)
                )
        }
        val deficit = (capacity - available).coerceAtLeast(BigDecimal.ZERO)
        // Minutes to full are ceil(deficit × 1440 / daily regeneration), so a deficit of 5 with 24
        // per day gives 300. Zero regeneration, or a result above Long.MAX_VALUE, gives null.
        val minutesUntilFull = when {
            deficit.signum() == 0 -> 0L
            regeneration.signum() == 0 -> null
            else -> {
                val minutes = deficit
                    .multiply(BigDecimal("1440"))
                    .divide(regeneration, 0, RoundingMode.CEILING)
                    .takeIf { it <= BigDecimal(Long.MAX_VALUE) }
                minutes?.longValueExact()
            }
        }
        return DustOperationsView(
            availability = availability,
            title = when (availability) {
                // In the LIVE case, the title and detail come from the readiness result.
                DustOperationsAvailability.LIVE -> readiness.title
                DustOperationsAvailability.REFRESH_REQUIRED -> "Refresh wallet data"
                else -> "Privacy network unavailable"
            },
            detail = when (availability) {
                DustOperationsAvailability.LIVE -> readiness.explanation
                DustOperationsAvailability.REFRESH_REQUIRED -> "Balances are visible, but this snapshot is too old to approve a proof safely."
                else -> "Messaging still works. Proofs remain paused until the network reconnects."
            },
            capacityFraction = fraction,
            availableDust = available,
            dustCapacity = capacity,
            dailyRegeneration = regeneration,
            registeredNight = registeredNight,
            minutesUntilFull = minutesUntilFull
        )
    }

    /**
     * Null shows waiting, and zero or less shows full. Under an hour shows minutes, and under a
     * day shows hours rounded up, so 61 gives 2 hr. Anything longer shows days rounded up, so 1441
     * gives 2 days.
     */
    fun timeUntilFullLabel(minutes: Long?): String {
        if (minutes == null) return "Waiting for regeneration"
        if (minutes <= 0) return "Full now"
        if (minutes < 60) return "About $minutes min"
        if (minutes < 1_440) return "About ${((minutes + 59) / 60)} hr"
        val days = minutes / 1_440 + if (minutes % 1_440 == 0L) 0 else 1
        return "About $days ${if (days == 1L) "day" else "days"}"
    }
}
