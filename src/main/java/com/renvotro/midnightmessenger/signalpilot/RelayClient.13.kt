package com.renvotro.midnightmessenger.signalpilot

@Suppress("TooManyFunctions")
class RelayClient {
    private class NotSent : Exception()

    // ---------- Community Network ----------

    class PeerCell(
        val id: String,
        val online: Boolean,
        val latencyMs: Int?,
        val region: Region? = null,
        /** Label the operator chose for this Cell. */
        val name: String? = null,
        /** Reached through another Cell rather than directly. */
        val relayed: Boolean = false,
        val certified: Boolean = false,
        /** Number of local-AI hosts on that Cell. */
        val aiHosts: Int = 0,
    ) {
        /** The code derived from [id]. */
        val code: String get() = CellCodes.code(id)
    }

    /** A Cell's map position: region code, display label and coordinates. */
    class Region(val code: String, val label: String, val lat: Double, val lon: Double)

    class Droplet(val id: String, val state: CellFailover.DropletState)

    /** Per-cell message, call and video-call totals. */
    class CellTotals(val id: String, val messages: Long, val calls: Long, val videoCalls: Long)

    /**
     * Only availability, whether cells are on, the cell id and peers are required. Every other
     * field defaults to null, false or zero when it is not reported.
     */
    class NetworkStatus(
        val available: Boolean,
        val cellsOn: Boolean,
        val cellId: String?,
        val peers: List<PeerCell>,
        val cellRegion: Region? = null,
        val activity: NetworkActivity? = null,
        val cellName: String? = null,
        val mailboxBackup: CellFailover.MailboxBackup? = null,
        val cellCertified: Boolean = false,
        val cellAiHosts: Int = 0,
        val droplet: Droplet? = null,
        /** Per-cell totals — null when none were reported. */
        val totals: List<CellTotals>? = null,
    )

    class SealedRelayMessage(val id: String, val sealed: ByteArray, val receivedAt: Long)

    /**
     * This is a plain class, so two copies with equal bytes are still not equal. Equality is by
     * reference.
     */
    class SealedCopy(val recipient: String, val accessKey: ByteArray, val sealed: ByteArray)

    sealed interface ProfileSave {
        /**
         * These are data classes, so two results holding the same profile or revision compare
         * equal.
         */
        data class Saved(val profile: CommunityPublicProfile) : ProfileSave
        data class Stale(val currentRevision: Int) : ProfileSave
    }

    sealed interface ScheduleAnswer {
        class Held(val id: String, val deliverAfter: Long) : ScheduleAnswer
        class Mismatched(val missing: List<Int>, val extra: List<Int>) : ScheduleAnswer
        class Stale(val stale: List<Int>) : ScheduleAnswer
        /**
         * This is a singleton, so it can be matched with either `==` or `is`.
         */
        data object Gone : ScheduleAnswer
    }

    class ScheduleFeatures(val fanout: Boolean, val attachments: Boolean) {
        companion object {
            /**
             * This is a shared instance with both features off.
             */
            val NONE = ScheduleFeatures(false, false)
        }
    }

    /**
     * The defaults describe a single-recipient item, with fanout off and recipients set to 1.
     */
    class ScheduledItem(
        val id: String, val recipient: String?, val deliverAfter: Long,
        val failed: Boolean, val error: String?,
        val fanout: Boolean = false, val recipients: Int = 1,
    )
}
