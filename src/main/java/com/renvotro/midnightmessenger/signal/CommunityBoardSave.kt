package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException

/**
 * Turns one group's community board on or off at the directory, as done from
 * CommunityBoardSection. On success the switch state and the local preference follow;
 * otherwise [note] gets a message. [busy] is cleared either way.
 */
internal suspend fun saveCommunityBoard(
    groupId: String,
    want: Boolean,
    context: Context,
    on: MutableState<Boolean>,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Three outcomes: true, false, or a failure. Only true changes anything locally.
    SignalMessaging.directoryCall { it.setCommunityBoard(groupId, want) }
        .onSuccess { ok ->
            if (ok) {
                // The switch and stored preference change only after the directory confirms, so a
                // refused or failed save leaves both as they were.
                on.value = want
                ShieldRankPrefs.setCommunityBoard(context, groupId, want)
            } else {
                note.value = context.getString(R.string.prof_community_boards_not_on_server)
            }
        }.onFailure { e ->
            note.value =
                if ((e as? RelayException)?.code == "not_official") {
                    // The directory only allows this for official communities.
                    context.getString(R.string.prof_community_board_official_only)
                } else {
                    problem(context, e)
                }
        }
    // Cleared after every handled outcome so the switch can be used again.
    busy.value = false
}
