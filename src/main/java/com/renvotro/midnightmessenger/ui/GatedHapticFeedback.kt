/*
 * Wraps another HapticFeedback and forwards each request only if AppHaptics.allowed returns true
 * for the stored context, checked again on every call.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Performs haptics only when AppHaptics allows them for this context.
class GatedHapticFeedback(
    private val base: HapticFeedback,
    private val context: Context,
) : HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {
        if (AppHaptics.allowed(context)) base.performHapticFeedback(hapticFeedbackType)
    }
}
