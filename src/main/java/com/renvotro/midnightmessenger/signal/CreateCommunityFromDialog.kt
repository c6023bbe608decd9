package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

/**
 * The create-community submission. On success [onDone] receives the
 * created community's id; on failure the error is shown, with a
 * dedicated message when the handle is already taken.
 */
internal suspend fun createCommunityFromDialog(
    context: Context,
    draftInput: RulesDraft,
    name: MutableState<String>,
    handle: MutableState<String>,
    description: MutableState<String>,
    listed: MutableState<Boolean>,
    onDone: (String) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The rules draft is built before the call, so the community is created with the rules as they
    // stand at submit time.
    val built = draftInput.build()
    SignalMessaging.createCommunity(
        context,
        name.value,
        handle.value,
        description.value,
        listed.value,
        built,
    ).onSuccess { onDone(it) }.onFailure { e ->
        error.value =
            if (e.message?.contains("handle_taken") == true) {
                // A taken handle is recognised only by "handle_taken" appearing in the error
                // message, which then gets the localized text.
                context.getString(R.string.comm_handle_taken)
            } else {
                e.message
            }
    }
    // Cleared on both outcomes, after onDone has run on success.
    busy.value = false
}
