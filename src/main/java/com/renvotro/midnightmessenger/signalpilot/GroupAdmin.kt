package com.renvotro.midnightmessenger.signalpilot

/**
 * Who may change a group. The creator of a group is its administrator; administrators add and
 * remove members, and a change is judged against the administrators in force on this phone.
 */
object GroupAdmin {

    enum class Verdict { APPLY, PENDING, IGNORE }

    /** Which revision of this rule is in use. */
    const val VERSION = 2

    /** Edits held for an administrator who hasn't been heard from yet. */
    const val MAX_PENDING = 8

    /** The record a group begins with. Its creator administers it. */
    fun creation(
        groupId: String,
        name: String,
        members: List<String>,
        creator: String,
        now: Long,
    ): GroupChange = GroupChange(
        groupId = groupId,
        seq = 0,
        epoch = 0,
        issuer = creator,
        at = now,
        name = name,
        members = members,
        admins = listOf(creator),
    )

    /** Who administers a group, in the order the group lists it. An admin who is no longer a
     *  member administers nothing. */
    fun admins(record: GroupChange?, members: List<String>): List<String> =
        (record?.admins ?: emptyList()).filter { it in members }

    /** The members whose endorsement is still missing: everyone except this phone, the target,
     *  and those who already follow. */
    fun blockers(
        members: List<String>,
        me: String,
        target: String?,
        follows: (String) -> Boolean,
    ): List<String> =
        members.filter { it != me && it != target && !follows(it) }

    /**
     * What to do with a change, given the record in force here.
     *
     * Without a record, a change applies only if its issuer is one of its own admins and it names
     * this phone, unless this phone already counts itself a member. With a record, a change that is
     * not newer than it is ignored; a newer one applies if its issuer is an administrator in force
     * here, and is held otherwise.
     */
    fun judge(
        incoming: SignedGroupChange,
        current: SignedGroupChange?,
        currentMembers: List<String>?,
        me: String,
    ): Verdict {
        val change = incoming.change ?: return Verdict.IGNORE
        if (current == null) {
            // With no record but this phone already counting itself a member, a first record
            // arriving from elsewhere is not taken.
            if (currentMembers?.contains(me) == true) return Verdict.IGNORE
            // A first record must make its own issuer an admin and list this phone; anything else
            // is ignored.
            if (change.admins.contains(change.issuer) && change.members.contains(me)) return Verdict.APPLY
            return Verdict.IGNORE
        }

        // A change no newer than the record in force is ignored, so a repeated or replayed change
        // has no effect.
        return if (incoming.newerThan(current)) {
            // Judged against this phone's own members, falling back to those of the record in force.
            if (admins(current.change, currentMembers ?: current.change!!.members).contains(change.issuer)) {
                Verdict.APPLY
            } else {
                Verdict.PENDING
            }
        } else {
            Verdict.IGNORE
        }
    }

    /** The members a change writes into the group.
     *
     *  A member the change names is in the group, except one known to have departed (and who was in
     *  the previous record, or there is no previous record) when the change was written no later
     *  than that departure. */
    fun membersAfter(
        next: GroupChange,
        previous: GroupChange?,
        departed: Map<String, Long>,
    ): List<String> =
        next.members.filter { id ->
            val leftAt = departed[id]
            // Example: if b departed at 500, a change at 400 naming b leaves b out, and one at 600
            // keeps b. A member absent from the previous record is always kept.
            leftAt == null || (previous != null && id !in previous.members) || next.at > leftAt
        }

    /** The epoch after a change: one higher than the current epoch if the change removes any
     *  current member, and never lower than the record's own epoch. */
    fun epochAfter(currentEpoch: Int, currentMembers: List<String>, newMembers: List<String>, recordEpoch: Int): Int {
        // An empty current roster never turns the epoch, so a group's first record does not bump
        // it.
        val turns = currentMembers.isNotEmpty() && currentMembers.any { it !in newMembers }
        // Example: epoch 3, members [a, b, c] becoming [a, b] gives 4, but a record epoch of 5
        // gives 5.
        return maxOf(recordEpoch, currentEpoch + (if (turns) 1 else 0))
    }
}
