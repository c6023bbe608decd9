package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.ui.AppHaptic
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import com.renvotro.midnightmessenger.R

/**
 * Breaks the seal and opens the letter.
 */
private suspend fun openSealedLetter(haptics: (AppHaptic) -> Unit, reduced: Boolean, opening: Animatable<Float, AnimationVector1D>, context: Context, onOpen: suspend () -> Unit, busy: MutableState<Boolean>, note: MutableState<String?>) {
    // Passes every argument through in the same order. All the work happens in
    // sealedLetterCardBreakSeal.
    sealedLetterCardBreakSeal(haptics, reduced, opening, context, onOpen, busy, note)
}

/**
 * Breaks the letter's seal: the seal animates open (at once under reduced motion), the opened note
 * is set for screen readers, then [onOpen] runs. [busy] keeps a second break from starting.
 */
private suspend fun sealedLetterCardBreakSeal(
    haptics: (AppHaptic) -> Unit,
    reduced: Boolean,
    opening: Animatable<Float, AnimationVector1D>,
    context: Context,
    onOpen: suspend () -> Unit,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    if (busy.value) return
    busy.value = true
    haptics(AppHaptic.SELECT)
    if (reduced) opening.snapTo(1f) else opening.animateTo(1f, tween(1500, easing = LinearEasing))
    note.value = context.getString(R.string.chat_letter_opened)
    onOpen()
    busy.value = false
}
