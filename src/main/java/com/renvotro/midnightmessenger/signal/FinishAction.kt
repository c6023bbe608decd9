package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.EditorDocument

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Send — finishes the edit (`finishDialog`). */
internal fun finishAction(
    scope: CoroutineScope,
    exportingState: MutableState<Int>,
    videoFileState: MutableState<File?>,
    errorState: MutableState<String>,
    isVideo: Boolean,
    media: PreparedMedia,
    context: Context,
    onDone: (PreparedMedia) -> Unit,
    docState: MutableState<EditorDocument>,
): () -> Unit = {
    finishDialog(
        scope, exportingState, videoFileState, errorState, isVideo,
        media, context, onDone, docState,
    )
}
