/*
 * Asks the directory service to turn the leaderboard listing on or off, then bumps the reload
 * counter, sets a localized note, or reports the error, and finally clears busy.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException

/** Toggle the leaderboard listing. Refreshes the card on success. */
internal suspend fun toggleLeaderboard(
    on: Boolean,
    context: Context,
    reload: MutableState<Int>,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = SignalMessaging.directoryCall { client ->
        client.setLeaderboard(on)
    }
    result.onSuccess { listed ->
        if (listed) {
            // Reload the whole card to show the new state.
            reload.value = reload.value + 1
        } else {
            note.value = context.getString(
                R.string.prof_rank_board_not_on_server,
            )
        }
    }
    result.onFailure { error ->
        note.value = if ((error as? RelayException)?.code == "primary_only") {
            context.getString(R.string.prof_rank_primary_only)
        } else {
            tierProblem(context, error)
        }
    }
    // Reached after either result branch, so busy is cleared on success and on failure.
    busy.value = false
}
