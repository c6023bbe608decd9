package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.BlurRegion
import com.renvotro.midnightmessenger.signalpilot.EditorDocument

/** Finds faces in [p] as blur regions for the current document. */
internal suspend fun detectFaceBlurs(
    p: Bitmap,
    docState: MutableState<EditorDocument>,
): List<BlurRegion> = MediaArt.findFaces(p, docState.value)
