/*
 * Asks SignalMessaging to leave the group, then clears the busy and leaving flags whatever the
 * outcome. It shows a toast with either the returned error or a named confirmation. A null result
 * means success, and only then is the reload counter incremented so anything keyed on it
 * refreshes.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayClient

internal suspend fun communityProfileLeaveCommunity(
    context: Context,
    current: RelayClient.CommunityListing,
    busyState: MutableState<Boolean>,
    leavingState: MutableState<Boolean>,
    reloadState: MutableIntState,
) {
    val err = com.renvotro.midnightmessenger.signal.SignalMessaging.leaveGroup(context, current.id)
    busyState.value = false
    leavingState.value = false
    val msg = err ?: context.getString(R.string.comm_you_left_named, current.name)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    if (err == null) reloadState.intValue = reloadState.intValue + 1
}
