/*
 * Wraps emailConfirm and its captured arguments into a plain () -> Unit callback.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Building this triggers nothing. emailConfirm runs with these same state objects whenever the
 * callback fires.
 */
private fun confirmAction(
    preview: AccountSetupPreviewData?,
    onDone: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    code: MutableState<String>,
    email: MutableState<String>,
): () -> Unit = { emailConfirm(preview, onDone, scope, busy, error, context, code, email) }
