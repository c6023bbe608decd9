package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Shared composable labels for the chat-backup buttons and text fields.
 */
internal object ChatBackupUi {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can be
     * passed directly as a button's content. Each val holds one lambda instance, reused wherever
     * it is passed.
     */
    val createBackupButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_create_backup))
    }
    val restoreBackupButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_restore_backup))
    }

    val showCodeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_backup_show_code))
    }

    /** Label of the backup code field. */
    val codeLabelText: @Composable () -> Unit = {
        Text(stringResource(R.string.onb_backup_code_label))
    }

    /**
     * Uses the shared action_done string rather than a backup-specific one, so editing that
     * resource also changes other screens.
     */
    val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    val seeAgainButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_backup_see_again))
    }

    /** Two cancel labels with the same text, used by different backup dialogs. */
    val cancelAltButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    /** Label of the last-four-characters field. */
    val last4Text: @Composable () -> Unit = {
        Text(stringResource(R.string.onb_backup_last4))
    }

    val backupWrittenButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_backup_written))
    }

}
