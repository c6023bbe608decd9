package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Small accessors that read and write state values used by the photo page.

private fun MutableState<Bitmap>.photoPageBitmap(): Bitmap = value
/**
 * Callers must handle null.
 */
internal fun MutableState<ByteArray?>.photoPageBytes(): ByteArray? = value
internal fun MutableState<Offset>.photoPageOffset(): Offset = value
/**
 * Assigning value notifies Compose, so composables reading this offset recompose.
 */
internal fun MutableState<Offset>.setPhotoPageOffset(value: Offset) { this.value = value }
