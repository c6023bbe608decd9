/*
 * Top-level composable lambdas, each rendering one Text from a string resource; each is created
 * once and passed by reference into button and dialog slots. The RowScope receiver fits Material3
 * button content slots, while receiver-less ones fit plain title or text slots.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

// Shared button contents and texts used by the linked devices screen and its dialogs.
internal val manageDevicesLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.prof_manage)) }
internal val linkComputerLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.prof_link_computer)) }
internal val scanCodeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.prof_scan_its_code)) }
internal val doneLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_done)) }
internal val closeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_close)) }
internal val cancelOutlinedLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
/**
 * No RowScope receiver, so it suits a dialog title slot rather than a button.
 */
internal val linkedDevicesTitle: @Composable () -> Unit = { Text(stringResource(R.string.prof_linked_devices)) }
internal val unlinkTextButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.prof_unlink)) }
/**
 * Same string as unlinkTextButtonLabel; editing that resource changes both labels.
 */
internal val unlinkButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.prof_unlink)) }
internal val cancelTextButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
/**
 * stringResource resolves during composition, so this text follows the current locale.
 */
internal val unlinkConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.prof_unlink_text)) }
