/*
 * Decodes the picked image and hands it, tagged with its kind, to the cropping state. A null uri
 * or a failed decode sets the open-failed error instead and leaves the cropping state untouched.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

internal suspend fun communityProfileDecodePicked(
    context: Context,
    uri: Uri?,
    kind: String,
    errorState: MutableState<String>,
    croppingState: MutableState<Pair<String, Bitmap>?>,
) {
    val bitmap = uri?.let { CommunityImagePrep.decode(context, it) }
    if (bitmap == null) {
        errorState.value = context.getString(R.string.comm_picture_open_failed)
    } else {
        croppingState.value = Pair(kind, bitmap)
    }
}
