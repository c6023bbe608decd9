package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.GroupCall

/** The current call in this group, for the banner, or null when there is none. */
internal class GroupCallBannerRunning(private val groupId: String) {
    /**
     * Looks the call up again on every run; nothing is cached here.
     */
    suspend fun run(): GroupCall? = SignalMessaging.groupCall(groupId)
}
