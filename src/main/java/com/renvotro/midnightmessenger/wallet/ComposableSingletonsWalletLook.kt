/*
 * Keeps composable lambdas as top-level values, so every use shares one instance rather than
 * building a new lambda.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Emits nothing when invoked.
 */
internal val walletLookPlaceholder: @Composable () -> Unit = {}

/**
 * The RowScope receiver fits the content slot of Material3 buttons.
 */
internal val sendButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_send))
}

internal val receiveButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.wal_action_receive))
}
