/*
 * Follows the same export-and-seal path as the save action, but writes the sealed bytes to a share
 * copy through BackupPlaces and then launches a share sheet for that file. Sealing and writing run
 * on Dispatchers.IO, while the activity launch runs in mapCatching after withContext returns, on
 * the caller's dispatcher. A success sets sharedState to true, which tells a shared backup apart
 * from a saved one with the same count.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the sealed backup to a share copy and opens a share sheet. */
internal class ShareBackupAction(
    private val context: Context,
    private val count: Int,
    private val onSaved: () -> Unit,
    private val errorState: MutableState<String?>,
    private val stepState: MutableState<CreateStep>,
    private val key: ByteArray,
    private val fileName: String,
    private val savedState: MutableState<Int>,
    private val sharedState: MutableState<Boolean>,
) {

    suspend operator fun invoke() {
        val plaintext = SignalMessaging.exportBackup(context).getOrElse {
            errorState.value = it.message
            stepState.value = CreateStep.Confirm
            return
        }

        // Because of mapCatching, an exception from startActivity, such as
        // ActivityNotFoundException when no app takes the intent, also yields a failure.
        val shared = withContext(Dispatchers.IO) {
            runCatching {
                val sealed = ChatBackup.seal(key, plaintext)
                plaintext.fill(0) // wipe the plaintext once sealed
                BackupPlaces.writeShareCopy(context, fileName, sealed)
            }
        }.mapCatching { file ->
            // Back on the caller's context: open the share sheet for the copy.
            context.startActivity(
                BackupPlaces.shareIntent(
                    context,
                    file,
                    "application/octet-stream",
                    context.getString(R.string.onb_backup_share_title),
                ),
            )
        }

        if (shared.isSuccess) {
            savedState.value = count
            sharedState.value = true
            stepState.value = CreateStep.Done
            onSaved()
        } else {
            // Failures from sealing, copying or launching the share sheet all show this one
            // message.
            errorState.value = context.getString(R.string.onb_backup_share_failed)
            stepState.value = CreateStep.Confirm
        }
    }
}
