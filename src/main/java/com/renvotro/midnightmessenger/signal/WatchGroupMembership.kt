package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.GroupCallPolicy
import kotlinx.coroutines.delay

// Ends the call once the group policy no longer considers us current for the call's epoch.
internal suspend fun watchGroupMembership(gen: Long, groupId: String) {
    while (SignalCalls.isCurrent(gen)) {
        val cur = SignalCalls.mutableState.value ?: return
        // Without state or an account id, the watcher stops and leaves the call running.
        val me = SignalMessaging.myAccountId() ?: return
        if (!GroupCallPolicy.stillCurrent(SignalMessaging.group(groupId), me, cur.epoch)) {
            SignalCalls.finish(CallNote(R.string.call_note_member_left), CallEnd.HUNG_UP, gen)
            return
        }
        // A removal can take up to 3 s to end the call.
        delay(3_000)
    }
}
