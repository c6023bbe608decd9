/*
 * Holds ten fixed composable lambdas as properties of one object, so each is created once and the
 * same instance is reused wherever an icon or text slot is filled. Each lambda draws either a
 * Material icon or a string resource. None reads state or takes parameters, so callers pass them
 * along unchanged.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsNewChatPicksUiKt {
    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     */
    val `lambda$-731766797`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Groups,
            contentDescription = null,
        )
    }

    val `lambda$662529853`: @Composable (() -> Unit) = {
        Text(stringResource(R.string.grp_add_by_username))
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
     * content in a Row. The lambdas without a receiver suit plain slots such as icons or labels.
     */
    val `lambda$-365917125`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.action_next))
    }

    val `lambda$260411895`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.action_cancel))
    }

    val `lambda$73527810`: @Composable (() -> Unit) = {
        Text(stringResource(R.string.comm_group_name))
    }

    val `lambda$1900692074`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.soc_group_photo_remove))
    }

    /**
     * This shows the same text as the earlier Next lambda but is a separate instance.
     */
    val `lambda$1346080514`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.action_next))
    }

    val `lambda$-694935317`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.call_add_people_go))
    }

    val `lambda$329653477`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.action_add))
    }

    /**
     * Shrunk to 16 dp from the default 24 dp icon size and, like the groups icon, has no content
     * description.
     */
    val `lambda$-357876805`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
}
