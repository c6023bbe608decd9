/*
 * Removes a profile highlight or sets its audience, depending on removing, then bumps a shared
 * revision counter.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.ProfileHighlight

internal suspend fun ownHighlightChanged(
    removing: Boolean,
    context: Context,
    highlight: ProfileHighlight,
    audience: MutableState<Audience>,
    revision: MutableIntState,
) {
    if (removing) SignalMessaging.removeHighlight(context, highlight.id)
    else SignalMessaging.setHighlightAudience(context, highlight.id, audience.value)
    // The counter is bumped after either branch, so any composition reading revision sees a new
    // value and recomposes.
    revision.intValue++
}
