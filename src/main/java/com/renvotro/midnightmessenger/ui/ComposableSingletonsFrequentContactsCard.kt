/*
 * Holds two shared composable lambdas, each drawing one fixed text label inside a RowScope
 * receiver.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the frequent contacts card.
object ComposableSingletonsFrequentContactsCardKt {
    /**
     * Text is hard-coded here rather than read from string resources.
     */
    internal val `lambda$_2130985511`: @Composable RowScope.() -> Unit = {
        Text(text = "See all")
    }

    internal val `lambda$_919316097`: @Composable RowScope.() -> Unit = {
        Text(text = "Message")
    }
}
