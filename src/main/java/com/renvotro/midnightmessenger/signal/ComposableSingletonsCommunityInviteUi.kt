/*
 * Holds fixed composable snippets (undo, send and cancel labels, a person-add icon, an invite
 * title, a share-link label and a note) in one object, so each lambda is built once and reused as
 * a content slot. None of them keep state, and labels are read from string resources at
 * composition time, so they follow the current locale.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

/** Shared, state-free composable content used by the community invite screens. */
internal object ComposableSingletonsCommunityInviteUiKt {
    internal val lambda1939420360: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.undo_send_undo))
    }
    /**
     * A null description keeps accessibility services from announcing this decorative icon.
     */
    internal val lambda584041635: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.PersonAdd, contentDescription = null)
    }
    internal val lambda1350164764: @Composable () -> Unit = {
        Text(text = stringResource(R.string.grp_invite_friends))
    }
    /**
     * Inside the Row the children go from start to end: an 18 dp share icon, a 6 dp gap, then the
     * label, so the text begins 24 dp after the icon's start.
     */
    internal val lambda1265691379: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(R.string.grp_share_link))
    }
    internal val lambda1675099285: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_send))
    }
    internal val lambda2146640390: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }
    /**
     * This takes no receiver, so it fits slots that are not row-scoped.
     */
    internal val lambda712652928: @Composable () -> Unit = {
        Text(text = stringResource(R.string.grp_send_invite_note))
    }
}
