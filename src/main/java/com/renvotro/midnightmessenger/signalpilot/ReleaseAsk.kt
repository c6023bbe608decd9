package com.renvotro.midnightmessenger.signalpilot

/** A single release ask, keyed by [requestId]. */
class ReleaseAsk(
    val requestId: String,
    /** Account id that owns this ask. */
    val owner: String,
    /** The set id this ask belongs to. */
    val setId: String,
    /** The sender's identity. */
    val fromIdentity: String,
    /** True when the sender was a device the recipient had not seen before. */
    val newDevice: Boolean,
    val receivedAt: Long,
    val stage: ReleaseStage,
    /** Release intent time (epoch ms), or null when none was given. */
    val releaseAfter: Long? = null,
) {
    /** A copy with a new [stage]; [releaseAfter] is kept unless one is given. */
    fun with(stage: ReleaseStage, releaseAfter: Long? = this.releaseAfter) =
        ReleaseAsk(requestId, owner, setId, fromIdentity, newDevice, receivedAt, stage, releaseAfter)
}
