/*
 * Holds two shared composable lambdas, each showing one fixed text label inside a RowScope, such
 * as a button's content slot.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("TooManyFunctions")
object ComposableSingletonsSealedSenderUiKt {
    internal val `lambda$984606025`: @Composable RowScope.() -> Unit =
        {
            Text("Send the normal way")
        }

    internal val `lambda$-2103788324`: @Composable RowScope.() -> Unit =
        {
            Text("Keep waiting")
        }
}
