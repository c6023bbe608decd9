package com.renvotro.midnightmessenger.signalpilot

/**
 * What membership changes do to a group.
 */
object GroupMembership {

    /**
     * The group after a member leaves: without them, at the next epoch.
     * Unchanged if they were not a member. Communities are refused.
     */
    fun afterLeave(group: ChatGroup, leaver: String): ChatGroup {
        require(group.community == null) { "communities are rotated by their owner" }
        // A non-member leaving does not advance the epoch.
        if (leaver !in group.members) return group
        // The member set shrinks and the epoch goes up by one. The community stays null, as the
        // require above guarantees.
        return ChatGroup(group.id, group.name, group.members - leaver, null, group.epoch + 1)
    }
}
