/*
 * Holds fixed labels as RowScope composable lambdas, which match the content slot of Material 3
 * buttons.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val liveTestingStatusText: @Composable RowScope.() -> Unit = { Text("Live testing & service status") }

internal val rcsConnectionStatusText: @Composable RowScope.() -> Unit = { Text("RCS connection status") }
