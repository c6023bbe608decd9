/*
 * Wraps skipIntro as a no-argument callback, passing the motion setting, the shared elapsed-time
 * state and the opening timing.
 */
package com.renvotro.midnightmessenger.i18n

import androidx.compose.runtime.MutableLongState

internal class SkipIntroAction(
    private val still: Boolean,
    private val elapsed: MutableLongState,
    private val timing: HelloOpening.Timing,
) : () -> Unit {
    override fun invoke() {
        skipIntro(still, elapsed, timing)
    }
}
