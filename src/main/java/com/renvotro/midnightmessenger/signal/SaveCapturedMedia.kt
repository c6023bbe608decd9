package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the capture through [SealedCapture] off the main thread, then reports the result in
 * [note] and with a haptic.
 */
internal suspend fun saveCapturedMedia(
    context: Context,
    haptic: (AppHaptic) -> Unit,
    taken: PreparedMedia,
    note: MutableState<String?>,
) {
    // Runs the save on the IO dispatcher; the note and haptic below run back on the caller's
    // context.
    val saved = withContext(Dispatchers.IO) { SealedCapture.save(context, taken) }
    note.value = context.getString(
        if (saved) R.string.cam_saved else R.string.cam_save_failed,
    )
    haptic(if (saved) AppHaptic.SUCCESS else AppHaptic.ERROR)
}
