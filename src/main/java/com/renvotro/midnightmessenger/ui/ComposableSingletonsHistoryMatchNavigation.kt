/*
 * Supplies the two arrow icons used to step through history search matches, each built once and
 * reused. Accessibility services describe the down arrow as the newer match and the up arrow as
 * the older one.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared icon lambdas for stepping between history search matches.
internal object ComposableSingletonsHistoryMatchNavigationKt {

    internal val `lambda$_1076550144`: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Newer match")
    }

    internal val `lambda$1116186665`: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Older match")
    }
}
