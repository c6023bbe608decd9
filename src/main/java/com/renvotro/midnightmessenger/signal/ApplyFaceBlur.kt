/*
 * Shows a finding-faces note, runs face detection on the default dispatcher, adds each found
 * region to the current document as a blur, commits the result as one edit, then replaces the note
 * with a count or a no-faces message.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.EditorDocument

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Auto-blur faces: detect faces off the main thread, add a blur region
 *  for each one found and report the count. */
internal suspend fun applyFaceBlur(
    context: Context,
    blurNoteState: MutableState<String?>,
    p: Bitmap,
    docState: MutableState<EditorDocument>,
    undo: SnapshotStateList<EditorDocument>,
) {
    blurNoteState.value = context.getString(R.string.upd_finding_faces)
    val found = withContext(Dispatchers.Default) { detectFaceBlurs(p, docState) }
    // The document is read after detection returns, so the blurs are added to whatever the state
    // holds at that point.
    var d = docState.value
    found.forEach { d = d.addBlur(it) }
    commitEdit(undo, docState, d)
    blurNoteState.value = if (found.isEmpty())
        // The count is passed as both quantity and format argument, so three faces selects the
        // plural form and shows 3.
        context.getString(R.string.upd_no_faces)
    else
        context.resources.getQuantityString(R.plurals.upd_blurred_faces, found.size, found.size)
}
