/*
 * One stored close-label lambda with a RowScope receiver, resolving its string at composition so
 * it follows the current locale.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

internal val profileVideosCloseText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.action_close)) }
