package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

private val fileViewerContinueButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_continue))
}

/**
 * action_cancel is shared with the file-messages dialog, so editing that string changes both
 * screens.
 */
private val fileViewerCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}
