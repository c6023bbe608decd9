package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/** The app's own layout direction, captured by the outermost [LeftToRight]; null until then. */
private val LocalAppLayoutDirection: ProvidableCompositionLocal<LayoutDirection?> =
    staticCompositionLocalOf { null }

/**
 * Captures the app's true reading direction, then pins the composition to LTR under it.
 */
@Composable
fun LeftToRight(content: @Composable () -> Unit) {
    // Only the outermost call sees null and reads the real direction; nested calls reuse it rather
    // than the forced Ltr.
    val app = LocalAppLayoutDirection.current ?: LocalLayoutDirection.current
    CompositionLocalProvider(
        LocalAppLayoutDirection provides app,
        LocalLayoutDirection provides LayoutDirection.Ltr,
        content = content,
    )
}

/**
 * Re-pins a subtree back to the app's direction -- the escape hatch from LeftToRight for
 * surfaces that are supposed to follow the chrome.
 */
@Composable
fun AppDirection(content: @Composable () -> Unit) {
    // Outside any LeftToRight the local is null, so the current direction is kept as it is.
    val app = LocalAppLayoutDirection.current ?: LocalLayoutDirection.current
    CompositionLocalProvider(LocalLayoutDirection provides app, content = content)
}
