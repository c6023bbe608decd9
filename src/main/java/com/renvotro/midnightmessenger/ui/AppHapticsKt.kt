/*
 * Compose entry points that hand out haptic helpers, remembered per view or per delegate and
 * context.
 */
@file:JvmName("AppHapticsKt")

package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberAppHaptic(): (AppHaptic) -> Unit {
    val view = LocalView.current
    // The lambda is rebuilt only when the view changes and routes every kind through
    // AppHaptics.perform.
    return remember(view) { { kind -> AppHaptics.perform(view, kind) } }
}

@Composable
fun rememberGatedHapticFeedback(): HapticFeedback {
    val delegate = LocalHapticFeedback.current
    val context = LocalContext.current
    return remember(delegate, context) {
        // An existing GatedHapticFeedback is reused rather than wrapped a second time.
        delegate as? GatedHapticFeedback ?: GatedHapticFeedback(delegate, context)
    }
}
