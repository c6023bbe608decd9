package com.renvotro.midnightmessenger.signalpilot

import java.util.UUID

/**
 * A chat group.
 *
 * @param members the members' account ids
 */
class ChatGroup(
    val id: String,
    val name: String,
    val members: List<String>,
    /** Non-null = a community group. */
    val community: CommunityCard? = null,
    /** The membership epoch; non-zero epochs derive their own [distributionId]. */
    val epoch: Int = 0
) {
    /**
     * For distributionId below, epoch 0 requires id to be a UUID string, because UUID.fromString
     * throws otherwise. Later epochs hash (id, epoch), so every member derives the same value.
     */
    val isCommunity: Boolean get() = community != null

    /** Epoch 0 uses the raw id; otherwise a name-based UUID derived from (id, epoch). */
    val distributionId: UUID
        get() = if (epoch == 0) UUID.fromString(id) else UUID.nameUUIDFromBytes("$id/epoch/$epoch".toByteArray(Charsets.UTF_8))
}
