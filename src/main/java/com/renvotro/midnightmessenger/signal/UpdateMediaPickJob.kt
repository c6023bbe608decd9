package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Stories

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares each picked uri off the main thread, adds the accepted items to
 * the draft and shows the last rejection, if any.
 */
internal suspend fun UpdateMediaPickJob(
    uris: List<Uri>,
    context: Context,
    preparing: MutableState<Boolean>,
    errorState: MutableState<String?>,
    draft: UpdateDraft,
    camera: MutableState<Boolean>,
) {
    preparing.value = true
    // Clears an earlier message so a clean pick shows no stale error.
    errorState.value = null
    val added = ArrayList<PreparedMedia>()
    var bad: String? = null
    // Uris are prepared one at a time; a failing uri never stops the rest.
    uris.forEach { uri ->
        val result = runCatching { withContext(Dispatchers.IO) { PrepareMediaFromUri(context, uri) } }
        val p = result.getOrNull()
        if (p != null) {
            // Each item is checked on its own, with the duration capped at 30 s.
            val verdict: String? =
                Stories.mediaProblem(p.mime, p.bytes.size, p.durationMs?.coerceAtMost(30000L))
            // Each rejection overwrites bad, so only the last one is shown.
            if (verdict != null) bad = verdict else added += p
        } else {
            // Only a MediaRejected with a message shows its own text; other failures get the
            // unreadable-file string.
            bad = (result.exceptionOrNull() as? MediaRejected)?.message
                ?: context.getString(R.string.upd_file_unreadable)
        }
    }
    preparing.value = false
    addItems(draft, context, errorState, camera, added)
    bad?.let { errorState.value = it }
}
