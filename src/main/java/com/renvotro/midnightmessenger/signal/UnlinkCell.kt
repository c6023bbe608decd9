package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OperatorCell

// Unlinks an operator cell. On success the pending unlink and its error are cleared and the
// reload counter is bumped; on failure the error message, or a fallback string, is stored.
private suspend fun unlinkCell(
    cell: OperatorCell,
    unlink: MutableState<OperatorCell?>,
    unlinkError: MutableState<String?>,
    reload: MutableState<Int>,
    context: Context,
) {
    val forgotten = SignalMessaging.unlinkOperatorCell(cell.id)
    if (forgotten.isSuccess) {
        unlink.value = null
        unlinkError.value = null
        // A counter rather than a flag makes every successful unlink trigger a fresh reload.
        reload.value += 1
    }
    val failure = forgotten.exceptionOrNull()
    // On failure the pending cell stays in unlink, so the same cell remains selected.
    if (failure != null) {
        unlinkError.value =
            failure.message ?: context.getString(R.string.cell_unlink_failed)
    }
}
