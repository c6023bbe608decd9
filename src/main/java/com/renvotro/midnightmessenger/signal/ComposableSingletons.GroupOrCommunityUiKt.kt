/*
 * Keeps one fixed content lambda for an AnimatedVisibilityScope that draws CompareTable whenever
 * the enclosing animation shows it.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGroupOrCommunityUiKt {
    internal val `lambda$247269706`: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
                CompareTable()
            }
}
