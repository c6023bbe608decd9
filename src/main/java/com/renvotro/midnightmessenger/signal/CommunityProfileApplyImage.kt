/*
 * Prepares the cropped bitmap and stores the result as the pending upload, along with its preview
 * bitmap. The result goes to the avatar slot when kind is "avatar" and to the banner slot for any
 * other kind. If preparation returns null, only the error message is set, and any existing pending
 * images and previews stay as they were.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

internal suspend fun communityProfileApplyImage(
    bitmap: Bitmap,
    crop: CommunityProfileLogic.Crop,
    kind: String,
    context: Context,
    errorState: MutableState<String>,
    pendingAvatarState: MutableState<PreparedCommunityImage?>,
    avatarPreviewState: MutableState<Bitmap?>,
    pendingBannerState: MutableState<PreparedCommunityImage?>,
    bannerPreviewState: MutableState<Bitmap?>,
) {
    val prepared = CommunityImagePrep.prepare(bitmap, crop, kind)
    if (prepared == null) {
        errorState.value = context.getString(R.string.comm_picture_prepare_failed)
    } else if (kind == "avatar") {
        pendingAvatarState.value = prepared
        avatarPreviewState.value = prepared.bitmap()
    } else {
        pendingBannerState.value = prepared
        bannerPreviewState.value = prepared.bitmap()
    }
}
