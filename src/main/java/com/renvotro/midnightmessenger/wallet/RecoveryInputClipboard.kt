package com.renvotro.midnightmessenger.wallet

import android.content.ClipboardManager
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

// Clipboard that never reads or stores anything, so recovery words stay off the system clipboard.
object RecoveryInputClipboard : Clipboard {
    /**
     * Reading this throws, so callers cannot reach around the no-op clip reads and writes.
     */
    override val nativeClipboard: ClipboardManager
        get() = error("Recovery entry does not expose the native clipboard")

    override suspend fun getClipEntry(): ClipEntry? = null

    override suspend fun setClipEntry(clipEntry: ClipEntry?) = Unit
}
