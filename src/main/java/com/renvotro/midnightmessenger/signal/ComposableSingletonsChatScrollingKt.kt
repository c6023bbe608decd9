/*
 * Holds two fixed icon blocks, built once as object vals.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsChatScrollingKt {
    /**
     * A null content description marks the arrow as decorative, so accessibility services skip it.
     */
    internal val `lambda$-1541303444`: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
    }
    /**
     * Announced with a fixed English label rather than a string resource, and tinted white.
     */
    internal val `lambda$1755193539`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close photo", tint = Color.White)
    }
}
