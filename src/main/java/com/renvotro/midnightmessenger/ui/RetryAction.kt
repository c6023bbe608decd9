/*
 * Wraps a retry of one message as a no-argument callback that forwards its captured message,
 * scope, conversation and Compose state to retry.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.data.DisplayMessage
import kotlinx.coroutines.CoroutineScope

private class RetryAction(
    private val message: DisplayMessage,
    private val canReuse: Boolean,
    private val scope: CoroutineScope,
    private val actionBusy: MutableState<Boolean>,
    private val context: Context,
    private val conversationId: String,
    private val strings: Context,
    private val onReuse: (String) -> Unit,
    private val actionNotice: MutableState<String?>,
    private val selectedId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // What canReuse and onReuse change is decided inside retry; this class only binds the
        // arguments so one instance can serve as a click callback.
        retry(canReuse, scope, actionBusy, context, conversationId, strings, onReuse, actionNotice, selectedId, message)
    }
}
