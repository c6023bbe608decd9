/*
 * Provides fixed composable content for the hide-my-IP dialogs and buttons: text labels plus one
 * row. Each value is built once, when the object is first used, and every caller then reuses it.
 * Labels read their strings through stringResource during composition, so they follow the language
 * of the current configuration.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

// Shared composable content lambdas for the hide-my-IP dialogs and buttons.
internal object ComposableSingletonsHideMyIpKt {

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons. Four values in this
     * object render this same retry label.
     */
    internal val `lambda$_1455240222`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    internal val `lambda$_1548292090`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    /**
     * A plain composable lambda with no receiver, suited to slots such as a dialog's title or text
     * rather than to button content.
     */
    internal val `lambda$_1613570399`: @Composable () -> Unit = {
        Text(stringResource(R.string.you_hideip_call_without_tor))
    }

    internal val `lambda$_1692616844`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    internal val `lambda$_1756313763`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.notif_hide_ip_settings))
    }

    internal val `lambda$_1821898485`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    internal val `lambda$_274806976`: @Composable () -> Unit = {
        Text(stringResource(R.string.you_hideip_call_warning))
    }

    internal val `lambda$_363466649`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    /**
     * Delegates wholly to HideMyIpRow and passes it no arguments.
     */
    internal val `lambda$_623524952`: @Composable () -> Unit = {
        HideMyIpRow()
    }

    internal val `lambda$_675862736`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    internal val `lambda$1945743916`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.you_hideip_hide_it))
    }

    internal val `lambda$69148360`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.you_hideip_call_directly))
    }
}
