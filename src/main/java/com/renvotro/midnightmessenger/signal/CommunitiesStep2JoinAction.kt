/*
 * Packages communitiesJoin with the chosen communities into a ready-made () -> Unit callback.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing is joined when this is built. The call happens on each invocation, with the chosen list
 * captured as it was passed.
 */
private fun joinAction(
    preview: AccountSetupPreviewData?,
    chosen: List<DirectoryCommunity>,
    onDone: () -> Unit,
    scope: CoroutineScope,
    joining: MutableState<Boolean>,
    context: Context,
    results: MutableState<List<String>>,
): () -> Unit =
    { communitiesJoin(preview, chosen, onDone, scope, joining, context, results) }
