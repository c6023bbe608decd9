/*
 * Wraps communitiesContinueWithoutList in a no-argument callback.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The arguments are captured here. The call runs each time the callback is invoked, not when it is
 * built.
 */
private fun continueAction(
    preview: AccountSetupPreviewData?,
    onDone: () -> Unit,
    scope: CoroutineScope,
    joining: MutableState<Boolean>,
    context: Context,
): () -> Unit = { communitiesContinueWithoutList(preview, onDone, scope, joining, context) }
