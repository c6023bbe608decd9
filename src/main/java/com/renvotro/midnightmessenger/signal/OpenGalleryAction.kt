/*
 * Forwards the picker launcher and the draft, unchanged, to UpdateComposer$openGallery, and does
 * no work of its own.
 */
package com.renvotro.midnightmessenger.signal

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

private fun openGallery(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    draft: UpdateDraft,
) = `UpdateComposer$openGallery`(picker, draft)
