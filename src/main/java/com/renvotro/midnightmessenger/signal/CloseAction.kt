package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

/** Cancel / back — closes the editor (`closeDialog`). */
internal fun closeAction(onCancel: () -> Unit, exportingState: MutableState<Int>): () -> Unit = {
    closeDialog(onCancel, exportingState)
}
