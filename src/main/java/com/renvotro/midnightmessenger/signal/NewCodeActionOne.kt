package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.OwnerSetupCode
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Asks the relay for a fresh owner setup code. A failure keeps the code already shown and stores
 * the error text and, when the relay gave one, its error code. The busy flag is cleared either way.
 */
internal fun newCode(
    scope: CoroutineScope,
    codeBusy: MutableState<Boolean>,
    codeError: MutableState<String?>,
    codeErrorCode: MutableState<String?>,
    context: Context,
    code: MutableState<OwnerSetupCode?>,
) {
    if (codeBusy.value) return
    codeBusy.value = true
    codeError.value = null
    codeErrorCode.value = null
    scope.launch {
        val result = ownerCall { CellOwnerSync.setupCode(context, it) }
        result.onSuccess { code.value = it }
        result.exceptionOrNull()?.let { e ->
            codeError.value = e.message ?: context.getString(R.string.cell_run_code_failed)
            codeErrorCode.value = generateSequence(e) { it.cause }
                .filterIsInstance<RelayException>().firstOrNull()?.code
        }
        codeBusy.value = false
    }
}
