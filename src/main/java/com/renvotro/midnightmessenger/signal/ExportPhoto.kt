package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.EditorDocument

/** Export the photo with the current document applied. */
suspend fun exportPhoto(context: Context, media: PreparedMedia, docState: MutableState<EditorDocument>): PreparedMedia =
    MediaEditorExport.photo(context, media, docState.value)
