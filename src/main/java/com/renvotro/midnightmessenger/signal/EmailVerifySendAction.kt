/*
 * Wraps the email-send step as a no-argument callable that holds the dialog's scope and state
 * holders, so a button can trigger it directly.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class EmailVerifySendAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val context: Context,
    private val email: MutableState<String>,
    private val sent: MutableState<Boolean>,
    private val code: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // All captured state is passed through unchanged.
        emailVerifyDialogSend(scope, busy, error, context, email, sent, code)
    }
}
