package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.EditorDocument
import java.io.File

/** Export the media with [file] as its cover and the current document applied. */
suspend fun exportWithCover(media: PreparedMedia, file: File, docState: MutableState<EditorDocument>): PreparedMedia =
    MediaEditorExport.withCover(media, file, docState.value)
