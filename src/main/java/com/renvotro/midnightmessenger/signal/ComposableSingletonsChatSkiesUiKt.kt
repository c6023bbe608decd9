/*
 * Holds three fixed button-content blocks, each a RowScope lambda rendering one localized string;
 * as object vals, every read returns the same instance.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

object ComposableSingletonsChatSkiesUiKt {
    internal val `lambda$1925739067`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.compose_use),
        )
    }
    /**
     * Shows the same cancel string as the poll cancel block, but is a separate lambda instance.
     */
    internal val `lambda$-1881181123`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
        )
    }
    internal val `lambda$335105417`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.compose_sky_use_all),
        )
    }
}
