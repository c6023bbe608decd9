/*
 * Loads the chosen GIF on the IO dispatcher, then adds it to the editor document as a new GIF
 * layer and leaves the current editor mode. If loading fails, it sets an error message instead and
 * leaves the document unchanged.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.EditorDocument
import com.renvotro.midnightmessenger.signalpilot.EditorLayer
import com.renvotro.midnightmessenger.signalpilot.GifResult
import com.renvotro.midnightmessenger.signalpilot.GifSearchProvider
import com.renvotro.midnightmessenger.signalpilot.GifUnavailable
import com.renvotro.midnightmessenger.signalpilot.LayerTransform
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load the GIF off the main thread and add it as a layer; failure just surfaces an error. */
internal suspend fun insertGif(
    context: Context,
    provider: GifSearchProvider,
    gif: GifResult,
    docState: MutableState<EditorDocument>,
    undo: SnapshotStateList<EditorDocument>,
    modeState: MutableState<EditorMode>,
    errorState: MutableState<String?>
) {
    runCatching { withContext(Dispatchers.IO) { GifFrames.load(context, provider, gif) } }
        .onSuccess { scale ->
            val stickerScale = scale.coerceIn(0.1f, 10f)
            // The loaded scale is first clamped to 0.1–10, so 25 becomes 10 and 0.05 becomes 0.1.
            // The new layer's id comes from the document as it is at this point.
            val layer = EditorLayer.Gif(docState.value.nextId(), LayerTransform(), gif.id, stickerScale)
            commitEdit(undo, docState, docState.value.add(layer))
            modeState.value = EditorMode.NONE
        }
        .onFailure {
            // runCatching also catches cancellation, so it is rethrown here instead of being
            // reported as a failure.
            if (it is CancellationException) throw it
            // A GifUnavailable with a non-null explanation shows that text; any other failure
            // shows the generic string.
            errorState.value =
                (it as? GifUnavailable)?.explanation ?: context.getString(R.string.upd_gif_failed)
        }
}
