package com.renvotro.midnightmessenger.signalpilot

/**
 * The community's head card: its handle, description, owner and admin list.
 */
class CommunityCard(
    val handle: String,
    val description: String,
    val ownerAccountId: String,
    /** Admin account ids. */
    val admins: List<String> = emptyList(),
    val broadcast: Boolean = false,
    val memberCount: Int? = null,
) {
    /** Returns a card identical to this one save for the given mutable fields. */
    fun with(
        description: String = this.description,
        admins: List<String> = this.admins,
        broadcast: Boolean = this.broadcast,
        memberCount: Int? = this.memberCount,
        handle: String = this.handle,
    ): CommunityCard = CommunityCard(
        handle = handle,
        description = description,
        ownerAccountId = ownerAccountId,
        admins = admins,
        broadcast = broadcast,
        memberCount = memberCount,
    )

    /** Admin or owner. */
    fun isModerator(accountId: String): Boolean =
        accountId == ownerAccountId || admins.contains(accountId)
}
