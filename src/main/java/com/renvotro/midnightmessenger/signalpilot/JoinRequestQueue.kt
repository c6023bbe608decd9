package com.renvotro.midnightmessenger.signalpilot

/**
 * The owner device's join-request inbox — pure logic.
 *
 * An entry's `at` serves as its ordering and re-request key.
 */
object JoinRequestQueue {
    /**
     * True when a join-request receipt for ([groupId], [accountId]) dated [sentAt] was
     * overtaken: the queue already holds a newer entry for the same community and account.
     */
    fun isSuperseded(pending: List<JoinRequestEntry>, groupId: String, accountId: String, sentAt: Long): Boolean =
        pending.any { it.groupId == groupId && it.accountId == accountId && it.at > sentAt }

    /**
     * Add [request], replacing anything already pending for the same community+member, then
     * cap the queue at [max] keeping the newest.
     */
    fun add(pending: MutableList<JoinRequestEntry>, request: JoinRequestEntry, max: Int) {
        // Removing first means a re-request replaces its older entry and moves to the end of the
        // queue.
        pending.removeAll { it.groupId == request.groupId && it.accountId == request.accountId }
        pending.add(request)
        // Entries are appended, so index 0 is the earliest arrival. Trimming drops by arrival
        // order, not by `at`.
        while (pending.size > max) pending.removeAt(0)
    }
}
