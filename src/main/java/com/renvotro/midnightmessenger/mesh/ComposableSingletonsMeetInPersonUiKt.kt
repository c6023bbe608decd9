/*
 * Holds the meet-in-person screen's back icon and button labels as composable lambdas. Each lambda
 * is built once in this singleton. Each private var is set only by its initializer and is read
 * through a matching numbered internal getter. Every caller therefore reuses the same instance.
 * stringResource runs each time a lambda composes, so the text follows the current locale.
 */
package com.renvotro.midnightmessenger.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

@Suppress("ktlint", "detekt", "ktlint:standard:property-naming")
object ComposableSingletonsMeetInPersonUiKt {
  /**
   * The text goes into contentDescription, which screen readers announce. The type is a plain ()
   * -> Unit, unlike the RowScope labels that follow, so it fits slots that take a bare composable.
   */
  private var backIcon: @Composable () -> Unit =
      @Composable {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.action_back))
      }

  private var meetShowText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.mesh_meet_show))
      }

  private var meetScanText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.mesh_meet_scan))
      }

  private var firstDoneText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.action_done))
      }

  /**
   * Shows the same action_done text as firstDoneText but is a separate instance with its own
   * getter.
   */
  private var secondDoneText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.action_done))
      }

  internal val `lambda$1488656889`: @Composable () -> Unit
    get() = backIcon

  internal val `lambda$1053782101`: @Composable RowScope.() -> Unit
    get() = firstDoneText

  internal val `lambda$-100744538`: @Composable RowScope.() -> Unit
    get() = meetScanText

  internal val `lambda$-1542966561`: @Composable RowScope.() -> Unit
    get() = meetShowText

  internal val `lambda$5864470`: @Composable RowScope.() -> Unit
    get() = secondDoneText
}
