package com.renvotro.midnightmessenger.signalpilot

import java.util.Random

/**
 * Loft Hop's routing rule, as pure functions: does this message travel through one extra relay,
 * or directly? Also the availability reason, the receipt state and the relay choice.
 */
object LoftHopRoute {

    enum class Decision {
        DIRECT,
        THROUGH_HOP,
        WAIT,
    }

    /**
     * [switchOn] = Loft Hop is switched on for this send; [covered] = the receiver is covered by
     * Loft Hop; [hopPossible] = a relay can be used right now; [directTapped] = the user chose to
     * send directly this time.
     */
    fun decide(switchOn: Boolean, covered: Boolean, hopPossible: Boolean, directTapped: Boolean = false): Decision = when {
        !switchOn -> Decision.DIRECT
        !covered -> Decision.DIRECT
        // A direct tap overrides a usable relay, but it only counts once Loft Hop is on and the
        // receiver is covered.
        directTapped -> Decision.DIRECT
        hopPossible -> Decision.THROUGH_HOP
        else -> Decision.WAIT              // covered but no relay yet: wait instead of going direct
    }

    /**
     * This message's place in the receipt arc. A settled [Taken.Through] or [Taken.SentDirectly]
     * keeps its line; otherwise the [unavailable] reason decides, and with nothing to report a
     * message without a line reads [Taken.Ready].
     */
    fun receipt(switchOn: Boolean, unavailable: Unavailable?, last: Taken?, waiting: Boolean): Taken = when {
        !switchOn -> Taken.Off
        waiting -> Taken.Waiting
        // Waiting is checked first, so a wait in progress hides even a settled Through or
        // SentDirectly line; after it, a settled line outranks any unavailable reason.
        last is Taken.Through -> last
        last == Taken.SentDirectly -> Taken.SentDirectly
        unavailable is Unavailable.NotEnoughLofts -> Taken.NotEnough(unavailable.count)
        // Every reason but NotEnoughLofts, including Unknown, reads as Waiting rather than as a
        // failure.
        unavailable != null -> Taken.Waiting
        last == null -> Taken.Ready
        else -> last
    }

    /** The receipt states a Loft Hop message can show. */
    sealed interface Taken {
        data object Off : Taken
        data object Ready : Taken
        data object Waiting : Taken
        data object SentDirectly : Taken
        data class Through(val relayCell: String) : Taken
        data class NotEnough(val count: Int) : Taken
    }

    /**
     * Why Loft Hop can't work for this peer — one explicit value instead of boolean soup. Exactly
     * one reason is surfaced.
     */
    sealed interface Unavailable {
        data object Unknown : Unavailable
        /** The home loft does not offer Loft Hop. */
        data object HomeDoesNotOffer : Unavailable
        /** The home loft's key isn't trusted. */
        data object HomeKeyNotTrusted : Unavailable
        /** Fewer than two relays are available. */
        data class NotEnoughLofts(val count: Int) : Unavailable
    }

    /**
     * Returns null when Loft Hop is usable, else the one reason it isn't. The facts that are null
     * are not known yet.
     */
    fun availability(
        configOffered: Boolean?,
        configTrusted: Boolean,
        relays: Int?,
    ): Unavailable? = when {
        // Order sets the one reason surfaced: a loft that doesn't offer Loft Hop reports that even
        // if its key is untrusted or the relay count is low.
        configOffered == false -> Unavailable.HomeDoesNotOffer
        configOffered == null -> Unavailable.Unknown     // not known yet
        !configTrusted -> Unavailable.HomeKeyNotTrusted
        relays == null -> Unavailable.Unknown            // not known yet
        // Zero or one relay gives NotEnoughLofts with that count; two or more means Loft Hop is
        // usable.
        relays < 2 -> Unavailable.NotEnoughLofts(relays)
        else -> null
    }

    /**
     * A random choice among [relays], excluding the [home] cell and every cell in [exclude]; null
     * when none is left.
     */
    fun pick(relays: List<LoftHop.Relay>, home: String, exclude: Set<String>, random: Random): LoftHop.Relay? =
        relays.filter { it.cell != home && it.cell !in exclude }.takeIf { it.isNotEmpty() }?.let { it[random.nextInt(it.size)] }
}
