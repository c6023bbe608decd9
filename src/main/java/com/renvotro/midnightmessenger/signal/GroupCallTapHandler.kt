/*
 * On a start-call tap, either raises the confirm flag or starts the call with the chosen video
 * setting.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GroupCallTapHandler(
    private val video: Boolean,
    private val start: (Boolean) -> Unit,
    private val groupId: String,
    private val confirming: MutableState<Boolean>,
) {
    suspend fun run() {
        // The check runs on the IO dispatcher, and the branch then continues in the caller's
        // context.
        if (withContext(Dispatchers.IO) { GroupCallConfirmAsk(groupId).run() }) {
            confirming.value = true
        } else {
            start(video)
        }
    }
}
