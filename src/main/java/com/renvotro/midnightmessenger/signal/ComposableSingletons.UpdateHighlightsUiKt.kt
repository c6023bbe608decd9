/*
 * Holds fixed composable lambdas that each render one localized label, so the same instance can be
 * passed as slot content wherever it is needed. The lambdas typed RowScope.() -> Unit match the
 * content parameter of Material 3 buttons.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

object ComposableSingletonsUpdateHighlightsUiKt {
    /**
     * Typed as plain () -> Unit rather than RowScope, so it fits slots that give no row receiver.
     */
    internal val addToProfileLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.upd_add_to_your_profile))
    }
    internal val backLambda: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.action_back))
        }
    internal val cancelLambda: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.action_cancel))
        }
    internal val addLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_add))
    }
    /**
     * The error color is read from the theme at composition, so this destructive action follows
     * the active color scheme.
     */
    internal val removeFromProfileLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.upd_remove_from_profile),
            color = MaterialTheme.colorScheme.error
        )
    }
}
