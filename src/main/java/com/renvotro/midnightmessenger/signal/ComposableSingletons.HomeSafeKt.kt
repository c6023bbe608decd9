/*
 * Stores fixed Text lambdas for the home-safe screens. Button labels take a RowScope receiver,
 * while the titles and the note label take none. Each label resolves its string resource when
 * composed. Only one lambda acts on input: it wraps the change label in a TextButton whose click
 * writes the shared HomeSafeRequests.ask value instead of calling a handler.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHomeSafeKt {
    internal val `lambda$1692695909`: @Composable RowScope.() -> Unit = @Composable {
                    Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.action_send))
                }

    internal val `lambda$1258190311`: @Composable RowScope.() -> Unit = @Composable {
                    Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.home_safe_change))
                }

    internal val `lambda$1277556522`: @Composable () -> Unit = @Composable {
            TextButton(
                onClick = { HomeSafeRequests.ask = HomeSafeRequests.Ask.SETUP },
                content = `lambda$1258190311`,
            )
        }

    /**
     * Title and label slots like this one take no receiver, unlike the RowScope button labels, so
     * they fit plain composable parameters.
     */
    internal val `lambda$843050924`: @Composable () -> Unit = @Composable {
                Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.home_safe_confirm_title))
            }

    internal val `lambda$2047699969`: @Composable RowScope.() -> Unit = @Composable {
                    Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.action_save))
                }

    internal val `lambda$325697283`: @Composable RowScope.() -> Unit = @Composable {
                    Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.action_cancel))
                }

    internal val `lambda$-1421952248`: @Composable () -> Unit = @Composable {
            Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.home_safe_setup_title))
        }

    internal val `lambda$1892164377`: @Composable () -> Unit = @Composable {
                Text(androidx.compose.ui.res.stringResource(com.renvotro.midnightmessenger.R.string.home_safe_note_label))
            }
}
