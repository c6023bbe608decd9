/*
 * Holds prebuilt composable lambdas that draw the labels and button contents for the community
 * tab's leave dialog, invite-link dialog and action buttons. Each lambda reads its text through
 * stringResource when it is composed, so the text follows the current locale, and keeping the
 * lambdas as object properties lets callers reuse the same instances.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsCommunityTabUi {
  /**
   * Only this label sets a color, taking the theme's error color rather than the default content
   * color.
   */
  val leaveConfirmText: (@Composable RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.action_leave), color = MaterialTheme.colorScheme.error) }
  val leaveCancelText: (@Composable RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.action_cancel)) }
  /**
   * Unlike the button lambdas, this has no RowScope receiver, so it fits slots that do not provide
   * a row.
   */
  val leaveDialogText: (@Composable () -> Unit) = @Composable { Text(stringResource(R.string.comm_leave_text)) }
  val haveInviteLinkButtonText: (@Composable RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.comm_have_invite_link), style = MaterialTheme.typography.labelLarge) }
  /**
   * The icon passes null as its content description, so only the text labels it; the 4dp spacer
   * separates the 18dp icon from the label.
   */
  val createCommunityButtonContent: (@Composable RowScope.() -> Unit) = @Composable { Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text(stringResource(R.string.comm_create), style = MaterialTheme.typography.labelLarge) }
  val profileButtonText: (@Composable RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.comm_profile)) }
  val openLinkButtonText: (@Composable RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.glink_open)) }
  val openLinkCancelText: (@Composable RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.action_cancel)) }
  val inviteLinkDialogTitle: (@Composable () -> Unit) = @Composable { Text(stringResource(R.string.comm_have_invite_link)) }
  val pasteLinkHint: (@Composable () -> Unit) = @Composable { Text(stringResource(R.string.glink_paste_hint)) }
}
