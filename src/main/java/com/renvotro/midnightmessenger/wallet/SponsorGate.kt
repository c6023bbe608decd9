package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.signalpilot.FeesCovered
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The gate that decides WHEN the wallet offers the sponsored, dust-free send, and WHAT to credit Loft when it
 * does.
 *
 *  - **READY requires dust that can carry one fee.** `dustBalanceSpecks` must be at least
 *    `maxFeeSpecksPerTransaction`, and that fee must be positive.
 *
 *  - **Loft is credited only against proof.** [confirmed] answers true only for a `SUCCESS` row whose hash is
 *    the one this wallet was handed.
 */
object SponsorGate {

    /**
     * What the sponsor may honor. [READY] needs the origin ([SponsorProxy.homeOrigin]), stats for the active
     * network, and dust that can carry one fee.
     */
    enum class State { OFF, NO_ROUTE, UNREACHABLE, WRONG_NETWORK, NO_DUST, READY }

    /** Maps the status and body of a stats reply to a [State]. */
    fun fromStats(
        status: Int?,
        body: String?,
        enabled: Boolean = SponsorProxy.ENABLED,
        network: String = MidnightNetworkConfig.ACTIVE.id,
    ): State {
        if (!enabled) return State.OFF
        // A 404 is checked before the 200 test so a missing endpoint reads as NO_ROUTE, not
        // UNREACHABLE. A null status falls through to UNREACHABLE.
        if (status == 404) return State.NO_ROUTE
        // An oversized body is reported as UNREACHABLE without being parsed.
        if (status != 200 || body == null || body.length > 1052672)
            return State.UNREACHABLE
        // A body that is not a JSON object counts as UNREACHABLE, not as a wrong network.
        val stats = runCatching { JSONObject(body) }.getOrNull() ?: return State.UNREACHABLE
        // The network is checked before any amount, so a reply for another network is
        // WRONG_NETWORK even if its fee or dust fields are malformed.
        if (stats.optString("network") != network) return State.WRONG_NETWORK
        // A missing or malformed fee means the stats are unusable (UNREACHABLE). Fractional
        // numbers, negative integers and strings over 40 digits are all rejected.
        val fee = specks(stats.opt("maxFeeSpecksPerTransaction")) ?: return State.UNREACHABLE
        // A missing capacity object or balance is NO_DUST rather than UNREACHABLE. Example: fee
        // "5" with balance "4" is NO_DUST, and balance "5" is READY.
        val dustBalance = specks(
            stats.optJSONObject("capacity")?.opt("dustBalanceSpecks"),
        ) ?: return State.NO_DUST
        // A zero fee is not treated as a free send.
        if (fee.signum() <= 0 || dustBalance < fee) return State.NO_DUST
        return State.READY
    }

    /** The sponsors on offer; empty unless the gate is [State.READY]. */
    fun sponsors(state: State, home: SponsorProxy.Home?): List<String> =
        if (state == State.READY) SponsorProxy.sponsors(home, true, emptyList())
        else emptyList()

    /** Fetches the sponsor stats from the home origin and maps the reply to a [State]. */
    fun read(
        home: SponsorProxy.Home?,
        enabled: Boolean = SponsorProxy.ENABLED,
        exchange: SponsorProxy.Exchange = SponsorProxy.HTTP,
    ): State {
        // When the sponsor is disabled, no request is made.
        if (!enabled) return State.OFF
        // Without a home origin there is nothing to call, so no request is made.
        val origin = SponsorProxy.homeOrigin(home) ?: return State.NO_ROUTE
        val result = try {
            exchange.exchange(
                SponsorProxy.Allowed("$origin/v1/sponsor/stats", "GET", null, null),
            )
        } catch (_: Exception) {
            // Any exception from the exchange becomes UNREACHABLE, so this method never throws an
            // Exception.
            return State.UNREACHABLE
        }
        // The network argument is left at its default, so the reply is checked against the active
        // network.
        return fromStats(result.first, result.second, enabled)
    }

    /**
     * READY is the only state in which the sponsored op is chosen. Every other state sends with
     * [OWN_SEND], paid from the wallet's own dust.
     */
    const val SPONSORED_SEND = "sendNightSponsored"
    const val OWN_SEND = "sendNight"

    fun sendOp(state: State): String = if (state == State.READY) SPONSORED_SEND else OWN_SEND

    /** True when [op] should route through the proxy. A missing op is simply NOT sponsored. */
    fun isSponsored(op: String?): Boolean = op == SPONSORED_SEND

    /** True for either kind of payment: sponsored or paid from the wallet's own dust. */
    fun isPayment(op: String?): Boolean = op == SPONSORED_SEND || op == OWN_SEND

    /**
     * Whether the review may let the send proceed at all: either the sponsor is [State.READY], or the wallet
     * holds some dust of its own.
     */
    fun canReview(state: State, ownDust: BigInteger): Boolean =
        state == State.READY || ownDust.signum() > 0

    /** How the review's fee line describes a payment: [Receipt.OFFERED] for a sponsored op, else own dust. */
    fun reviewFee(op: String?): Receipt =
        if (isSponsored(op)) Receipt.OFFERED else Receipt.OWN_DUST

    /**
     * The retry of a sponsored send as [OWN_SEND]. Non-null ONLY for a sponsored send carrying a non-empty
     * recipient and an all-digit amount.
     */
    fun ownFeeRetry(command: org.json.JSONObject?): org.json.JSONObject? {
        command ?: return null
        if (!isSponsored(command.optString("op"))) return null
        val to = command.optString("to").takeIf { it.isNotEmpty() } ?: return null
        val amount = command.optString("amount").takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?: return null
        // The retry carries only op, to and amount. Any other field of the sponsored command is
        // dropped.
        return org.json.JSONObject().put("op", OWN_SEND).put("to", to).put("amount", amount)
    }

    /** Which fee a send shows. */
    enum class Receipt { OWN_DUST, OFFERED, PAID_BY_LOFT }

    /**
     * The credit receipt: own dust when the page did not sponsor the send, [Receipt.PAID_BY_LOFT] once the
     * sponsored send is confirmed, [Receipt.OFFERED] until then.
     */
    fun receipt(sponsoredByPage: Boolean, confirmed: Boolean): Receipt = when {
        // An unsponsored send stays OWN_DUST even when confirmed is true.
        !sponsoredByPage -> Receipt.OWN_DUST
        confirmed -> Receipt.PAID_BY_LOFT
        else -> Receipt.OFFERED
    }

    /**
     * Whether [transaction] is a SUCCESS row in [activity]. The hash is compared trimmed and case-insensitively
     * and must be 8 to 200 characters long; only the first 50 rows are scanned. `PENDING` rows never count.
     */
    fun confirmed(transaction: String?, activity: JSONArray?): Boolean {
        val hash = transaction?.trim()?.lowercase()
        // The length bound is applied after trimming. A hash shorter than 8 or longer than 200
        // never matches, whatever the activity holds.
        if (hash == null || hash.length !in 8..200) return false
        val items = activity ?: return false
        // Rows beyond the 50th are never examined, even if one of them matches.
        val scanned = minOf(items.length(), 50)
        for (index in 0 until scanned) {
            // Entries that are not JSON objects are skipped rather than ending the scan.
            val row = items.optJSONObject(index) ?: continue
            if (row.optString("hash").lowercase() == hash &&
                row.optString("status") == "SUCCESS"
            ) return true
        }
        return false
    }

    /**
     * What the card draws. [null] is a page that does not cover fees; [MeterLine.CHECKING] is shown until a
     * read has completed. A negative [keeperHours] is dropped.
     */
    data class Meter(val line: MeterLine, val keeperHours: Int?)

    enum class MeterLine { CHECKING, ON, OFF }

    fun meter(
        state: State,
        read: Boolean,
        keeperHours: Int?,
        enabled: Boolean = SponsorProxy.ENABLED,
    ): Meter? {
        if (!enabled) return null
        // Only a completed read earns a verdict.
        val line = when {
            !read -> MeterLine.CHECKING
            state == State.READY -> MeterLine.ON
            else -> MeterLine.OFF
        }
        // A negative value becomes null, not zero, so the card shows no hours.
        return Meter(line, keeperHours?.takeIf { it >= 0 })
    }

    /**
     * Whether a `SUCCESS` row's hash is one of the hashes in [loftSent], compared trimmed and
     * case-insensitively.
     */
    fun paidByLoft(
        line: JSONObject?,
        loftSent: Collection<String>,
    ): Boolean {
        line ?: return false
        val hash = line.optString("hash").trim().lowercase()
        // The length bound and SUCCESS status are checked before scanning loftSent.
        if (hash.length !in 8..200) return false
        if (line.optString("status") != "SUCCESS") return false
        if (loftSent.isEmpty()) return false
        return loftSent.any { it.trim().lowercase() == hash }
    }

    /**
     * What the keeper card draws.
     *
     * @param walletDust the trader's OWN wallet address; null = none. It is offered only when it is a valid
     *  dust address that differs from the one already saved.
     * @return null when the switch is off, there are no fees, or the fees have no lofts.
     */
    fun keeperCard(
        fees: FeesCovered?,
        walletDust: String?,
        enabled: Boolean = SponsorProxy.ENABLED,
    ): KeeperCard? {
        if (!enabled || fees == null || !fees.hasLofts) return null
        val standing = when {
            fees.certified -> Standing.CERTIFIED
            fees.probation -> Standing.PROBATION
            else -> Standing.NOT_YET_CERTIFIED
        }
        val designation = fees.designation
        // The order sets precedence: any designation outranks a saved address, and pointedAtYou
        // must be exactly true to count as POINTED.
        val pointer = when {
            designation?.pointedAtYou == true -> DustPointer.POINTED
            designation != null -> DustPointer.POINTED_ELSEWHERE
            fees.dustAddress != null -> DustPointer.ADDRESS_SAVED
            else -> DustPointer.NONE
        }
        // The address is trimmed before matching, so surrounding whitespace does not disqualify
        // it.
        val dustAddress = walletDust?.trim()?.takeIf(FeesCovered.DUST_ADDRESS::matches)
        // Example: 30 counted hours with a 24-hour cap is drawn as 24.
        return KeeperCard(
            // Counted hours never exceed the cap.
            countedHours = fees.countedHours.coerceAtMost(fees.capHours),
            capHours = fees.capHours,
            certifyAt = fees.certifyAt,
            standing = standing,
            pointer = pointer,
            // The night only counts when the designation points at the viewer.
            pointedNight = designation?.night?.takeIf { pointer == DustPointer.POINTED },
            // Only a DIFFERENT valid wallet address is worth offering.
            offerWalletAddress = dustAddress != null &&
                fees.ownerIdentity &&
                dustAddress != fees.dustAddress,
            planned = !fees.active,
        )
    }

    /** The keeper's progress as the card draws it. */
    data class KeeperCard(
        val countedHours: Int,
        val capHours: Int,
        val certifyAt: Int,
        val standing: Standing,
        val pointer: DustPointer,
        val pointedNight: Int?,
        val offerWalletAddress: Boolean,
        val planned: Boolean,
    )

    /** The keeper's certification standing. */
    enum class Standing { PROBATION, NOT_YET_CERTIFIED, CERTIFIED }

    /**
     * Pointed MEANS pointed AT YOU ([DustPointer.POINTED]); POINTED_ELSEWHERE is a designation naming someone
     * else.
     */
    enum class DustPointer { POINTED, POINTED_ELSEWHERE, ADDRESS_SAVED, NONE }

    /**
     * Accepts an amount in specks either as a string of 1 to 40 digits (no sign, decimal point or exponent)
     * or as a non-negative Int/Long.
     */
    private fun specks(value: Any?): BigInteger? = when (value) {
        is String ->
            if (value.length in 1..40 && value.all { it.isDigit() }) BigInteger(value) else null
        is Int, is Long -> BigInteger.valueOf((value as Number).toLong()).takeIf { it.signum() >= 0 }
        else -> null
    }
}
