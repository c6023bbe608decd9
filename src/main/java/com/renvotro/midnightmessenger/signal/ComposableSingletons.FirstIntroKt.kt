/*
 * Holds two fixed label lambdas with a RowScope receiver, fitting a button content slot. Each
 * resolves its string resource when composed. The continue label is bold.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.ui.MidnightPalette

internal object ComposableSingletonsFirstIntroKt {
    internal val `lambda$-1449720535`: @Composable RowScope.() -> Unit = @Composable {
            Text(text = androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.action_continue),
                fontWeight = FontWeight.SemiBold)
        }

    /**
     * The skip label is tinted with MidnightPalette.ice instead of being bolded.
     */
    internal val `lambda$-1639270730`: @Composable RowScope.() -> Unit = @Composable {
                Text(text = androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.action_skip),
                    color = MidnightPalette.ice)
            }
}
