/*
 * Bundles emailSend and all its shared state into a callback that takes no arguments.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The captured states, such as sent, wait, busy, error and available, are passed by reference.
 * emailSend can therefore update them across invocations.
 */
private fun sendAction(
    preview: AccountSetupPreviewData?,
    scope: CoroutineScope,
    sent: MutableState<Boolean>,
    wait: MutableState<Int>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    email: MutableState<String>,
    available: MutableState<Boolean>,
    code: MutableState<String>,
): () -> Unit =
    { emailSend(preview, scope, sent, wait, busy, error, context, email, available, code) }
