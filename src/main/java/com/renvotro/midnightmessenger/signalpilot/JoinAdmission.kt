package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest

/**
 * The admission rules behind join requests. Invite codes compare in constant time.
 */
object JoinAdmission {
    /** The profile rules a request did not meet; null entries mean the rule is unset or met. */
    fun unmetRules(rules: CommunityRules, request: ChatPayload.JoinRequest): List<String> = listOfNotNull(
        rules.minAge?.let { if (!request.ageConfirmed) "didn't confirm they're $it or older" else null },
        rules.area?.let { if (!request.areaConfirmed) "didn't confirm the ${it.name}" else null },
        rules.question?.let { if (request.answer.isNullOrBlank()) "didn't answer your question" else null },
    )

    /** Constant-time invite-code match (a null on either side fails closed). */
    fun codeMatches(code: String?, offered: String?): Boolean {
        if (code == null || offered == null) return false
        // UTF-8 bytes on both sides, so non-ASCII codes compare by their encoding. isEqual's
        // running time does not depend on where the bytes first differ.
        return MessageDigest.isEqual(code.toByteArray(Charsets.UTF_8), offered.toByteArray(Charsets.UTF_8))
    }

    /**
     * True when the request may skip the queue: no rules are unmet and the join mode clears
     * the request on its own — open to everyone, or invite with a code that exactly matched.
     */
    fun admitsAutomatically(rules: CommunityRules, code: String?, request: ChatPayload.JoinRequest): Boolean =
        unmetRules(rules, request).isEmpty() && (
            rules.join == "open" ||
                rules.join == "invite" && codeMatches(code, request.code)
            )

    /**
     * The validated roster for an add-share sent by an ADMIN: the sender must be a non-owner
     * admin on the roster, the share must be at the receiver's epoch, and it must carry both the
     * owner and the sender. Returns the new full roster, or null for a share that must not be
     * trusted.
     */
    fun membersAfterModeratorShare(
        known: ChatGroup,
        sender: String,
        members: List<String>,
        epoch: Int,
    ): List<String>? {
        val community = known.community ?: return null
        if (sender == community.ownerAccountId) return null // owner authority → membersAfterOwnerShare
        if (sender !in community.admins || sender !in known.members) return null
        if (epoch != known.epoch) return null
        if (community.ownerAccountId !in members || sender !in members) return null
        // distinct() means an account listed twice in the share is appended once. Accounts already
        // here are never dropped, because the result is the known roster plus additions.
        val additions = members.distinct().filter { it !in known.members }
        // A share that adds nobody returns null, not the unchanged roster.
        if (additions.isEmpty()) return null
        val result = known.members + additions
        // requireGroupSize throws when the roster is too large. runCatching turns any such throw
        // into a null result.
        return if (runCatching { GroupMessaging.requireGroupSize(result.size, community.broadcast, true) }.isSuccess) result else null
    }

    /** How many epochs behind an admin's share may lag and still apply. */
    const val MAX_LATE_EPOCHS = 5

    /**
     * The validated roster ADDITION for a share from an ADMIN that is up to [MAX_LATE_EPOCHS]
     * epochs behind the receiver. This is additions-ONLY: new accounts to append, nothing
     * inherited from [members]. Accounts with a removal record at or after the share's epoch,
     * banned accounts and accounts already on the roster are skipped, and the size ceiling
     * applies. Returns the accounts to append, or null for a share that must not be trusted.
     */
    fun lateModeratorAdditions(
        known: ChatGroup,
        sender: String,
        members: List<String>,
        epoch: Int,
        removals: List<Pair<String, Int>>,
        banned: Set<String>,
    ): List<String>? {
        val community = known.community ?: return null
        if (sender == community.ownerAccountId || sender !in community.admins || sender !in known.members) return null
        // Accepts only shares from the last MAX_LATE_EPOCHS epochs. With known.epoch 10, epochs
        // 5..9 pass here, and epoch 10 goes to membersAfterModeratorShare.
        if (epoch >= known.epoch || epoch < known.epoch - MAX_LATE_EPOCHS) return null
        if (community.ownerAccountId !in members || sender !in members) return null
        // A removal stamped at or after the share's epoch may post-date the share, so it blocks
        // its account; an earlier one was already known to the admin.
        val removedAt = removals.filter { it.second >= epoch }.map { it.first }.toSet()
        val additions = members.distinct().filter { it !in known.members && it !in removedAt && it !in banned }
        if (additions.isEmpty()) return null
        // This is a count, not a roster: the ceiling is checked on current members plus additions.
        val result = known.members.size + additions.size
        return if (runCatching { GroupMessaging.requireGroupSize(result, community.broadcast) }.isSuccess) additions else null
    }

    /**
     * The roster a member should apply from an owner [ChatPayload.Roster]. For a community share
     * at the receiver's epoch, anyone already here but missing from the share is kept: the share
     * is unioned with the current roster, as long as the result fits the size ceiling.
     *
     * Broadcast communities are exempt and take the share as sent.
     */
    fun membersAfterOwnerShare(known: ChatGroup, members: List<String>, epoch: Int, broadcast: Boolean): List<String> {
        val shared = members.distinct()
        // Non-community groups, broadcast communities and shares from another epoch replace the
        // roster as sent, deduplicated.
        if (known.community == null || broadcast || epoch != known.epoch) return shared
        // The share's order comes first, then local-only members. With shared [a, b] and known [b,
        // c], the result is [a, b, c].
        val repaired = shared + known.members.filter { it !in shared }
        // If the union breaks the ceiling, fall back to the share alone rather than failing.
        return if (runCatching { GroupMessaging.requireGroupSize(repaired.size, false, true) }.isSuccess) {
            repaired
        } else {
            shared
        }
    }
}
