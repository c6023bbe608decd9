/*
 * Holds fixed composable lambdas for signup screen pieces: labels read from string resources, an
 * "@" prefix, a status line coloured by a flag, and labels for Row-based slots. Each lambda is
 * stored in a val on the object, so every read returns the same instance. One lambda builds on
 * another: lambda_1558635943 passes lambda_1714869394 to AppDirection.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsSignalSignupUi {

    /**
     * Shows the onb_choose_username string, and is also reused by lambda_1558635943.
     */
    internal val lambda_1714869394: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = com.renvotro.midnightmessenger.R.string.onb_choose_username)
        )
    }

    internal val lambda_1371111495: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = com.renvotro.midnightmessenger.R.string.onb_signup_name_help)
        )
    }

    internal val lambda_492234644: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = com.renvotro.midnightmessenger.R.string.onb_your_name_optional)
        )
    }

    /**
     * A literal at sign rather than a string resource, so it is the same in every locale.
     */
    internal val lambda_1331919240: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "@")
    }

    // Status line: the label is drawn in the "live" colour when the flag is set.
    internal val lambda_735124060: @Composable AnimatedContentScope.(Pair<String, Boolean>) -> Unit = { (statusLabel, statusOk) ->
        androidx.compose.material3.Text(
            text = statusLabel,
            color = if (statusOk) {
                // Used only when the pair's second value is true.
                com.renvotro.midnightmessenger.ui.MidnightPalette.live
            } else {
                // Otherwise the colour is read from the current MaterialTheme, so it follows
                // whichever scheme is active.
                androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
    }

    /**
     * Passes the choose-username label lambda unchanged as the only argument to AppDirection.
     */
    internal val lambda_1558635943: @Composable () -> Unit = {
        com.renvotro.midnightmessenger.ui.AppDirection(
            lambda_1714869394
        )
    }

    /**
     * The RowScope receiver means this can only be called as content inside a Row-based slot.
     */
    internal val lambda_422810679: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.renvotro.midnightmessenger.R.string.onb_paste))
    }

    /**
     * This is the only label in the file that sets a font weight.
     */
    internal val lambda_1614183887: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = com.renvotro.midnightmessenger.R.string.onb_have_account),
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        )
    }

    internal val lambda_19594022: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.renvotro.midnightmessenger.R.string.onb_read_terms))
    }
}
