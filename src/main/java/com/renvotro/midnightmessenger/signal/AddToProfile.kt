/*
 * Adds a story to the profile as a highlight for the selected audience, clears the working flag,
 * then reports success through onDone or stores the error text.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.StoryItem

internal suspend fun addToProfile(
    context: Context,
    story: StoryItem,
    onDone: (String) -> Unit,
    audience: MutableState<Audience>,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // A null result signals success, and any non-null string is the error message.
    val err = SignalMessaging.addHighlight(context, story.id, audience.value)
    working.value = false
    if (err == null) onDone(context.getString(R.string.upd_added_to_profile, context.getString(audienceLabelRes(audience.value))))
    else error.value = err
}
