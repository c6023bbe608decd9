package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

/** Back-arrow icon; the auto-mirrored arrow flips in right-to-left layouts. */
internal val backArrowIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
        androidx.compose.ui.res.stringResource(R.string.action_back),
    )
}

/** Shared labels for the simple-wallet flow. */
internal val appTitleText: @Composable () -> Unit = { Text("tNIGHT") }

/** Faucet action label. */
internal val faucetText: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_faucet))
}

// --- Button-content slots (RowScope) used by the wallet screens. ---
internal val doneButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_done)) }
internal val changeTextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_change)) }
internal val tryAgainOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_try_again)) }
internal val askChatOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_ask_chat)) }
/**
 * The icon has a null content description because the text beside it already names the action.
 * maxLines = 1 keeps the label from wrapping inside the button row.
 */
internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Share, null, Modifier.size(20.dp))
    Spacer(Modifier.size(8.dp))
    Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_share), maxLines = 1)
}
/** Biometric-confirm button content. */
internal val confirmFingerprintButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Fingerprint, null, Modifier.size(22.dp))
    Spacer(Modifier.size(8.dp))
    Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_confirm))
}
/**
 * Shows the same wal_easy_change string as changeTextButtonText. The two are separate values, so
 * editing one leaves the other unchanged.
 */
internal val changeTextButtonLabel: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_change)) }
internal val backOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_g_back)) }
internal val askSendButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_ask_send)) }
internal val openButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_tm_open)) }
internal val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.action_cancel)) }
/**
 * Same text as tryAgainOutlinedButtonText, held as a separate value that must be edited on its
 * own.
 */
internal val tryAgainOutlinedButtonLabel: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_try_again)) }
/** "More options" label, for a text button and for outlined buttons. */
internal val quickMoreTextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_quick_more)) }
/**
 * Same content as quickMoreTextButtonText. Each of the three can change independently.
 */
internal val quickMoreOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_quick_more)) }
internal val quickMoreOutlinedButtonLabel: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_quick_more)) }
internal val nextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_next)) }
internal val laterTextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_later)) }
internal val howOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_how_button)) }
internal val backupButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_backup_button)) }
/** Faucet button label in the title-medium style. */
internal val faucetButtonText: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_faucet),
        style = MaterialTheme.typography.titleMedium)
}
/**
 * Unlike faucetButtonText, this uses the default text style rather than titleMedium.
 */
internal val faucetButtonLabel: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_faucet)) }
/**
 * Same literal as appTitleText. The title is a fixed string, not a string resource, so it is not
 * translated.
 */
internal val appTitleLabel: @Composable () -> Unit = { Text("tNIGHT") }
/**
 * Renders nothing. It fills slots that require a composable but should stay blank.
 */
internal val emptyComposable: @Composable () -> Unit = {}
/**
 * This is a plain composable rather than a RowScope one, so it fits label slots outside a button
 * row.
 */
internal val askAmountText: @Composable () -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_ask_amount)) }
