package com.renvotro.midnightmessenger.signalpilot.mesh

/**
 * Engine decisions made visible.
 *
 * `link` is the transport's opaque address tag. Every payload is metadata
 * (sizes, radii, ids).
 */
sealed interface MeshEvent {
    /**
     * Sent and Received default copies to 0, the same value a v1 MeshEnvelope carries, so v1
     * traffic can leave it out.
     */
    val link: String

    /** An envelope was offered to [link]. */
    class Sent(
        override val link: String, val idHex: String, val own: Boolean,
        val hops: Int, val size: Int, val copies: Int = 0,
    ) : MeshEvent

    /** An envelope arrived from [link], with what became of it. */
    class Received(
        override val link: String, val idHex: String, val hops: Int,
        val maxHops: Int, val size: Int, val outcome: Outcome,
        val copies: Int = 0,
    ) : MeshEvent

    /** A frame from [link] was skipped. Metadata only. */
    class Skipped(
        override val link: String, val what: Skip, val size: Int,
    ) : MeshEvent

    enum class Skip { UNKNOWN_FRAME, NEWER_ENVELOPE }

    /** A duplicate arrived on [link]; [kept] names the copy that was kept. */
    class Duplicate(
        override val link: String, val kept: String,
    ) : MeshEvent

    /** [neighbour] announced itself on [link]. */
    class Hello(
        override val link: String, val neighbour: String,
        val version: Int = 1,
    ) : MeshEvent

    /** Pressure on [link] at the given [difficulty]; [fromUs] tells the
     * direction. */
    class Pressure(
        override val link: String, val difficulty: Int, val fromUs: Boolean,
    ) : MeshEvent

    /** A vaccine for [idHex] on [link], and what became of it. */
    class Vaccine(
        override val link: String, val idHex: String, val what: VaccineOutcome,
    ) : MeshEvent

    enum class VaccineOutcome { PURGED, KEPT, REFUSED, SENT }

    /**
     * LAST_HOP and ALREADY_SEEN both describe envelopes that are not carried onward. The first has
     * used up its hops; the second matches a copy already held.
     */
    enum class Outcome {
        /** Addressed to us. */
        FOR_ME,
        /** Kept for carrying onward. */
        CARRYING,
        /** Arrived at its last hop already — landed, not relayed. */
        LAST_HOP,
        /** Duplicate of something already carried. */
        ALREADY_SEEN,
        /** Refused. */
        REFUSED,
    }
}
