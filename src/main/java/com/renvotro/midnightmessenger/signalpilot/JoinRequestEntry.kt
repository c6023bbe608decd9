package com.renvotro.midnightmessenger.signalpilot

/**
 * An inbound join request, pending the owner device's decision.
 *
 * [note] is the requester's self-reported display name. It is not authenticated.
 */
class JoinRequestEntry(
    val groupId: String,
    val accountId: String,
    val note: String?,
    val at: Long,
    /** The applicant's answer to the community question; null when none was given. */
    val answer: String? = null,
    /** True when the request carried an invite code that did not check out. */
    val codeMismatch: Boolean = false,
    /** Why the profile auto-rejected this request, if it did. */
    val reason: String? = null,
) {
    /** A copy carrying a profile auto-reject annotation. */
    fun with(reason: String?): JoinRequestEntry = JoinRequestEntry(
        groupId, accountId, note, at, answer, codeMismatch, reason,
    )
}
