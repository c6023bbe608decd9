/*
 * Makes the same UpdateComposer$openGallery call as openGallery, so a retry and a first open
 * behave alike.
 */
package com.renvotro.midnightmessenger.signal

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

private fun retryGallery(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    draft: UpdateDraft,
) = `UpdateComposer$openGallery`(picker, draft)
