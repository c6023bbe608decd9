/*
 * Keeps fixed composable snippets (button labels, a title, a lock icon and a back arrow) in one
 * object, so each lambda is created once and can be reused as a content slot. Strings come from
 * resources at composition time, so they follow the current locale.
 */
@file:Suppress("unused")

package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/** Shared, state-free composable content used by the community directory screens. */
internal object ComposableSingletonsCommunityDirectoryUiKt {
    /**
     * The RowScope receiver fits slots whose content is laid out in a Row, such as Material3
     * button content.
     */
    internal val lambda1205544436: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.comm_get_verified))
    }
    internal val lambda1446972323: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_not_now))
    }
    /**
     * A null description marks the lock as decorative, so accessibility services skip it.
     */
    internal val lambda1843701671: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Lock, contentDescription = null)
    }
    internal val lambda641362040: @Composable () -> Unit = {
        Text(text = stringResource(R.string.comm_age_gate_title))
    }
    /**
     * Auto-mirrored, so the arrow flips in right-to-left layouts; unlike the lock icon it has a
     * description that screen readers announce.
     */
    internal val lambda1964266823: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
    }
    internal val lambda639227994: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.comm_remove_listing))
    }
    internal val lambda311657166: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }
}
