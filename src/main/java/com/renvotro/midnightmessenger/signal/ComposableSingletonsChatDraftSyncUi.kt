/*
 * Holds one composable lambda, an undo label read from string resources, for use in a RowScope
 * slot such as button content.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsChatDraftSyncUi {
    val undoLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.main_undo)) }
}
