package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

// Applies the basics-only setting. When it fails, the problem is shown and the switch is rolled
// back to its previous value; the saving flag is cleared either way.
private suspend fun applySafetyBasics(
    context: Context,
    on: Boolean,
    before: Boolean,
    problem: MutableState<String?>,
    basics: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    // A null result means success; anything else is the problem text to show.
    val failed = SignalMessaging.setBasicsOnly(context, on)
    if (failed != null) {
        problem.value = failed
        // Rolls the switch back so it matches the setting that is still in force.
        basics.value = before
    } else {
        problem.value = null
    }
    saving.value = false
}
