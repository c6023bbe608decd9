package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.OwnerSetupCode
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the code-request state so newCode can be passed as a plain () -> Unit; same body as
 * NewCodeActionTwo.
 */
internal class NewCodeActionOne(
    private val scope: CoroutineScope,
    private val codeBusy: MutableState<Boolean>,
    private val codeError: MutableState<String?>,
    private val codeErrorCode: MutableState<String?>,
    private val context: Context,
    private val code: MutableState<OwnerSetupCode?>,
) : () -> Unit {
    override fun invoke() = newCode(scope, codeBusy, codeError, codeErrorCode, context, code)
}
