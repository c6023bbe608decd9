/*
 * Deletes leftover voice preview and capture temp files once per process, sparing files modified
 * at or after the call.
 */
package com.renvotro.midnightmessenger.media

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object VoicePreviewCleanup {
    private val started = AtomicBoolean(false)

    fun runOnce(context: Context) {
        // Only the first caller flips the flag; later calls return at once.
        if (!started.compareAndSet(false, true)) return
        val now = System.currentTimeMillis()
        // A null listing, such as from a missing directory, skips deletion.
        File(context.noBackupFilesDir, "voice-previews")
            .listFiles()
            ?.filter { it.isFile && it.name.matches(Regex("[0-9a-f-]{36}\\.enc")) && it.lastModified() < now }
            ?.forEach { it.delete() }
        context.noBackupFilesDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("voice-capture-") && it.name.endsWith(".tmp") && it.lastModified() < now }
            ?.forEach { it.delete() }
    }
}
