package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the photo from the picked [uri] off the main thread, then shows it as the chosen avatar (staging it into
 *  [photo]) and clears any earlier failure note — or shows [R.string.call_contact_photo_failed] when it can't be read. */
private suspend fun pickContactPhoto(
    context: Context, uri: Uri, photo: MutableState<ByteArray?>, photoNote: MutableState<String?>,
) {
    // The read runs on the IO dispatcher; the state writes below resume on the caller's context.
    val bytes = withContext(Dispatchers.IO) { loadPickedPhoto(context, uri) }
    // Null covers both unreadable data and an exception from the read.
    if (bytes != null) {
        photo.value = bytes
        // Clears a note left by an earlier failed pick.
        photoNote.value = null
    } else {
        photoNote.value = context.getString(R.string.call_contact_photo_failed)
    }
}
