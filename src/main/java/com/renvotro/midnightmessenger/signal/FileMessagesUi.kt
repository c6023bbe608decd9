package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * Top-level vals keep one lambda instance per file, so passing them as button content allocates
 * nothing on recomposition.
 */
private val fileMessagesSendButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_send))
}
private val sendLaterButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.compose_send_later))
}

private val fileMessagesCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

private val sendTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.fmsg_send_title))
}
