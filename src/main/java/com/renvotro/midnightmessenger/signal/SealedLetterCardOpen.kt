package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.ui.AppHaptic

/**
 * Breaks the seal and opens the letter.
 */
private suspend fun openSealedLetter(haptics: (AppHaptic) -> Unit, reduced: Boolean, opening: Animatable<Float, AnimationVector1D>, context: Context, onOpen: suspend () -> Unit, busy: MutableState<Boolean>, note: MutableState<String?>) {
    // Passes every argument through in the same order. All the work happens in
    // sealedLetterCardBreakSeal.
    sealedLetterCardBreakSeal(haptics, reduced, opening, context, onOpen, busy, note)
}
