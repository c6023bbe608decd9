package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OperatorLinkCode

// Fetches the operator link code. A failure stores its message, or a generic fallback string,
// as the code error. The busy flag is cleared either way.
internal suspend fun loadOperatorCode(
    code: MutableState<OperatorLinkCode?>,
    context: Context,
    codeError: MutableState<String?>,
    codeBusy: MutableState<Boolean>,
) {
    // On failure the previously loaded code is left in place; only the error text changes.
    val result = SignalMessaging.operatorCode()
    if (result.isSuccess) {
        code.value = result.getOrThrow()
    }
    val failure = result.exceptionOrNull()
    if (failure != null) {
        codeError.value = failure.message ?: context.getString(R.string.cell_run_code_failed)
    }
    // Runs after both outcomes, so the busy flag never stays set.
    codeBusy.value = false
}
