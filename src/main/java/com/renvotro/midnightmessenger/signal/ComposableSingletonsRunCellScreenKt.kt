/*
 * Holds fixed composable content for the run-cell screen: a back-arrow icon, button labels, an
 * explanatory text block, a privacy note and a dialog title. Each slot is one lambda instance
 * built when the object initializes, and callers refer to it by field. Every string is read from
 * resources at composition time, so text follows the current locale and configuration.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/** Static composable slots (icons and button labels) used by the run-cell screen. */
object ComposableSingletonsRunCellScreenKt {
    /**
     * The content description is taken from a resource, so accessibility services read a back
     * label instead of skipping the arrow.
     */
    internal val `lambda$149359860`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
    }

    /**
     * This has the RowScope receiver that Material3 button content parameters take, so it can be
     * passed straight in as a button's content.
     */
    internal val `lambda$_1963642866`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cell_run_pi_button))
    }

    internal val `lambda$_463611292`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cell_run_linked_refresh))
    }

    /**
     * The three texts are emitted in order with no layout wrapper, so the caller's slot decides
     * how they stack. Only the last one is dimmed with onSurfaceVariant.
     */
    internal val `lambda$524470967`: @Composable () -> Unit = {
        Text(stringResource(R.string.cell_run_why_envelopes), fontSize = AppType.bodySmall)
        Text(stringResource(R.string.cell_run_why_badge), fontSize = AppType.bodySmall)
        Text(
            stringResource(R.string.cell_run_why_dust),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall
        )
    }

    internal val `lambda$_1752845167`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    internal val `lambda$_1524449096`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cell_refresh))
    }

    internal val `lambda$1742750584`: @Composable () -> Unit = {
        Text(stringResource(R.string.cell_run_privacy), fontSize = AppType.bodySmall)
    }

    /**
     * The error color marks unlinking as destructive. The slot at the end of the object renders
     * the same content.
     */
    internal val `lambda$_2135037530`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cell_unlink), color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$2086345188`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$1980895342`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cell_run_open_download))
    }

    internal val `lambda$2055925010`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_open))
    }

    /**
     * This has the same content as the earlier cancel slot but is a separate instance.
     */
    internal val `lambda$773752724`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$614766169`: @Composable () -> Unit = {
        Text(stringResource(R.string.cell_open_link_title))
    }

    internal val `lambda$_1938035055`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cell_get_new_code))
    }

    internal val `lambda$1927129122`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cell_unlink), color = MaterialTheme.colorScheme.error)
    }
}
