/*
 * Keeps two composable lambdas as single shared values: one draws a close icon and one draws a
 * localized label in the funnies accent color.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

// Close icon and "older" button label used by the Friday funnies screen.
object ComposableSingletonsFridayFunniesKt {
    /**
     * With no receiver it fits any plain composable slot, and contentDescription gives screen
     * readers the localized close text.
     */
    internal val `lambda$_104714217`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(R.string.action_close))
    }

    /**
     * The color comes from funniesAccent(), called each time this lambda composes, so the label
     * follows that function's current value.
     */
    internal val `lambda$806233416`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.funnies_older), color = funniesAccent())
    }
}
