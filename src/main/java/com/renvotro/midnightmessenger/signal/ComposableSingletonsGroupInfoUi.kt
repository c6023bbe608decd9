/*
 * Holds fixed composable lambdas that draw localized button texts, dialog titles and bodies, field
 * labels and one back icon. Each lambda is built once as a property of a singleton, so callers can
 * pass the same instance on every recomposition. None takes arguments or holds state; each only
 * reads a string resource.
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

/** Hoisted composable lambdas. */
internal object ComposableSingletonsGroupInfoUi {
    /**
     * The string resource is the icon's content description, so screen readers announce it even
     * though no text is drawn.
     */
    val backIcon120: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back)) }
    /**
     * Only this button text sets labelLarge explicitly; the others take the text style their
     * surrounding slot provides.
     */
    val addMembersButton204: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ginfo_add_members), style = MaterialTheme.typography.labelLarge) }
    val cancelButton228: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
    /**
     * Draws the same text as cancelButton228 and cancelButton536, but each is a separate object,
     * so one can change without touching the others.
     */
    val cancelButton267: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
    val removeBody246: @Composable () -> Unit = { Text(stringResource(R.string.ginfo_remove_body)) }
    val closeButton405: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_close)) }
    val unbanButton456: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.comm_unban)) }
    val editDetailsButton461: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.comm_edit_details)) }
    /**
     * Plain () -> Unit lambdas suit label, title and body slots, which give no RowScope receiver.
     */
    val nameLabel463: @Composable () -> Unit = { Text(stringResource(R.string.comm_name)) }
    val descriptionLabel464: @Composable () -> Unit = { Text(stringResource(R.string.comm_description)) }
    val saveDetailsButton471: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.comm_save_details)) }
    val cancelButton536: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
    val addTitle501: @Composable () -> Unit = { Text(stringResource(R.string.ginfo_add_title)) }
    val addUsernames519: @Composable () -> Unit = { Text(stringResource(R.string.grp_add_usernames)) }
    /**
     * The space and angle mark are added outside the resource, so every translation shows the same
     * marker after its text.
     */
    val aliasChangeButton578: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.comm_alias_change) + " ›") }
    val aliasConfirmShowButton583: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.comm_alias_confirm_show)) }
    val aliasConfirmKeepButton584: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.comm_alias_confirm_keep)) }
    val aliasConfirmTitle581: @Composable () -> Unit = { Text(stringResource(R.string.comm_alias_confirm_title)) }
}
