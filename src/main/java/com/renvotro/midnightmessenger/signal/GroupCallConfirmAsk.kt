/*
 * Decides whether starting a group call should ask for confirmation first.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.GroupCallRoster

internal class GroupCallConfirmAsk(private val groupId: String) {
    /**
     * Any running call means no asking; a missing group counts as zero members.
     */
    suspend fun run(): Boolean =
        SignalMessaging.groupCall(groupId) == null &&
            GroupCallRoster.confirmFirst(SignalMessaging.group(groupId)?.members?.size ?: 0)
}
