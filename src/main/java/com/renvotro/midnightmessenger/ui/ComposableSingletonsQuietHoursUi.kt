/*
 * Holds fixed composable lambdas for a quiet-hours UI: minus, plus and done buttons, a title, a
 * chip label and icon, a pause dialog's title, body and buttons, and a summary's close icon and
 * done button. Each is a stateless val created once with the object, so callers pass the same
 * instance on every recomposition. Lambdas with a RowScope receiver suit button content slots, and
 * the plain ones suit title, text, label and icon slots.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsQuietHoursUi {
  /**
   * The minus and plus labels are literal characters, not string resources, so they stay the same
   * in every locale.
   */
  val minusButtonContent: @Composable RowScope.() -> Unit = { Text(text = "−") }

  val plusButtonContent: @Composable RowScope.() -> Unit = { Text(text = "+") }

  val doneButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.action_done))
  }

  val quietHoursTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.you_quiet_hours_title)) }

  val quietChipLabel: @Composable () -> Unit = {
      Text(text = stringResource(R.string.you_quiet_chip))
  }

  /**
   * AssistChipDefaults.IconSize matches the chip's standard icon size, and the null description
   * leaves the meaning to quietChipLabel.
   */
  val quietChipIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Bedtime,
          contentDescription = null,
          modifier = Modifier.size(AssistChipDefaults.IconSize))
  }

  val pauseConfirmButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.you_quiet_pause_confirm))
  }

  val keepButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.you_quiet_keep))
  }

  val pauseTitle: @Composable () -> Unit = {
      Text(text = stringResource(R.string.you_quiet_pause_title))
  }

  val pauseBody: @Composable () -> Unit = {
      Text(text = stringResource(R.string.you_quiet_pause_body))
  }

  /**
   * Unlike quietChipIcon, this icon has a content description from a resource, so screen readers
   * announce the dismiss action.
   */
  val dismissSummaryIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close,
          contentDescription = stringResource(R.string.you_quiet_dismiss_summary))
  }

  /**
   * Shows the same action_done text as doneButtonContent but is a separate lambda instance.
   */
  val summaryDoneButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.action_done))
  }
}
