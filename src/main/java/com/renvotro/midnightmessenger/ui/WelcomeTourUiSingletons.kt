/*
 * Holds shared composable lambdas that supply a dialog's close icon, button labels and title, each
 * resolving its string resource when it runs; as fixed object values, callers reuse the same
 * instances on every recomposition.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

internal object WelcomeTourUiSingletons {
    /**
     * The close string doubles as the icon's accessibility description, and the tint stays white
     * whatever the theme.
     */
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, stringResource(R.string.action_close), tint = Color.White) }
    /**
     * The RowScope receiver lets these lambdas be passed straight to a Material3 Button's content
     * slot.
     */
    val openButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_open)) }
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
    val youLeavingTitle: @Composable () -> Unit = { Text(stringResource(R.string.you_leaving_title)) }
}
