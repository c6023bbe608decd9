/*
 * Holds ready-made composable lambdas that each draw one localized label for the group invite link
 * screens and dialogs. Most take a RowScope receiver so they can be passed straight into a
 * Material3 button's content slot, while the plain ones fit title, text or menu-item slots. Each
 * label is looked up with stringResource when it composes, so it follows the current locale. The
 * object keeps no state.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

// Composable text lambdas used by the group invite link sheet and dialogs.
internal object GroupInviteLinkUiKt {

    /**
     * Has no RowScope receiver, so it fits a plain slot such as a menu item's text rather than
     * button content.
     */
    internal val glinkMenuText: @Composable () -> Unit = {
        Text(stringResource(R.string.glink_menu))
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, which lay out
     * their children in a row.
     */
    internal val createLinkButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.glink_create))
    }

    internal val shareLinkButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.glink_share))
    }

    internal val copyLinkOutlinedButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.glink_copy))
    }

    internal val approveTextButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.glink_approve_action))
    }

    internal val declineTextButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.glink_decline))
    }

    internal val resetLinkTextButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.glink_reset))
    }

    /**
     * The only label tinted with the theme's error color, which marks turning the link off as
     * destructive.
     */
    internal val turnOffTextButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.glink_turn_off),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val cancelTextButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val openChatTextButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.glink_open_chat))
    }

    internal val doneTextButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    /**
     * Shows the same string as cancelTextButtonText, but as its own lambda, so changing one leaves
     * the other alone.
     */
    internal val cancelSecondTextButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    /**
     * A plain lambda for a dialog title slot.
     */
    internal val joinTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.glink_join_title))
    }

    internal val openButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.glink_open))
    }

    /**
     * A third cancel label with the same text.
     */
    internal val cancelPasteTextButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val pasteTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.glink_paste_title))
    }

    internal val pasteHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.glink_paste_hint))
    }

    /**
     * Shows the same string as doneTextButtonText.
     */
    internal val doneInInviteLinkTextButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }
}
