package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Switches the translation pack setting in the background. */
private fun toggleTranslationPack(
    scope: CoroutineScope,
    context: Context,
    enabled: Boolean,
) {
    // Returns at once; the toggle runs in scope and stops if the scope is cancelled.
    scope.launch { TranslatePackActions.toggle(context, enabled) }
}

/** Applies the chosen translation pack in the background. */
private fun selectTranslationPack(
    scope: CoroutineScope,
    context: Context,
    packId: String,
) {
    // Callers cannot await this selection.
    scope.launch { TranslatePackActions.select(context, packId) }
}
