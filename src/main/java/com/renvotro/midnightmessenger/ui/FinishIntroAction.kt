package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Binds context and phase so finishing the intro can be passed as a plain callback.
 */
internal class FinishIntroAction(
    private val context: Context,
    private val phase: MutableState<LaunchPhase>,
) : () -> Unit {
    override fun invoke() = finishIntro(context, phase)
}

/** Marks the first-run intro seen, then starts the overlay's fade out. */
internal fun finishIntro(context: Context, phase: MutableState<LaunchPhase>) {
    LaunchIntro.markSeen(context)
    phase.value = LaunchPhase.EXIT
}
