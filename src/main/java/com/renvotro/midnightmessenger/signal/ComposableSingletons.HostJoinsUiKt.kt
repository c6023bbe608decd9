/*
 * Provides two fixed composables for the host-joins screen: a done label with a RowScope receiver
 * for a button slot, and a receiver-less title. Each resolves its string resource when composed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHostJoinsUiKt {
    internal val `lambda$182302937`: @Composable RowScope.() -> Unit = @Composable {
                    Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.action_done))
                }

    internal val `lambda$1373857440`: @Composable () -> Unit = @Composable {
            Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.comm_host_joins_title))
        }
}
