package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

/** Cancel / back — closes the editor (`closeDialog`). */
private fun closeAction(onCancel: () -> Unit, exportingState: MutableState<Int>): () -> Unit = {
    closeDialog(onCancel, exportingState)
}
