package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * The RowScope receiver lets this fill a button's content slot; the string resolves at each
 * composition, so locale changes apply.
 */
private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))
}

private val nextTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.chat_timer_next_title))
}
