/*
 * Keeps the decline and accept button labels of the default texting prompt as shared row-content
 * lambdas, each built only once.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDefaultTextingPrompt {
    @JvmField
    val lambda_2032094807: @Composable RowScope.() -> Unit = { Text("Not now") }
    @JvmField
    val lambda_1166134944: @Composable RowScope.() -> Unit = { Text("Make default") }
}
