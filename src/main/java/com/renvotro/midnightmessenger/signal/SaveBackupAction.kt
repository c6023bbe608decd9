/*
 * Exports the chat backup, seals it with the given key and writes the sealed bytes to the chosen
 * URI, reporting the outcome through the shared Compose states. An export failure or a write
 * failure sends the flow back to CreateStep.Confirm with an error. A success records count, clears
 * the shared flag, moves to Done and calls onSaved.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatBackup
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports, seals and writes the backup to the chosen file. */
internal class SaveBackupAction(
    private val context: Context,
    private val count: Int,
    private val onSaved: () -> Unit,
    private val errorState: MutableState<String?>,
    private val stepState: MutableState<CreateStep>,
    private val key: ByteArray,
    private val uri: Uri,
    private val savedState: MutableState<Int>,
    private val sharedState: MutableState<Boolean>,
) {

    suspend operator fun invoke() {
        // An export failure returns before any file work, and its message may be null.
        val plaintext = SignalMessaging.exportBackup(context).getOrElse {
            errorState.value = it.message
            stepState.value = CreateStep.Confirm
            return
        }

        val result = withContext(Dispatchers.IO) {
            runCatching {
                val sealed = ChatBackup.seal(key, plaintext)
                plaintext.fill(0) // wipe the plaintext once sealed
                // Mode "wt" truncates an existing file, so a shorter backup leaves no old trailing
                // bytes, and a null stream is turned into an exception so it fails like any write.
                val out = context.contentResolver.openOutputStream(uri, "wt")
                    ?: throw IOException("no output")
                out.use { it.write(sealed) }
            }
        }

        if (result.isSuccess) {
            savedState.value = count
            sharedState.value = false
            stepState.value = CreateStep.Done
            onSaved()
        } else {
            // Failures from sealing, opening or writing all show this one string rather than the
            // exception message.
            errorState.value = context.getString(R.string.onb_backup_save_failed)
            stepState.value = CreateStep.Confirm
        }
    }
}
