/*
 * Holds three fixed composable lambdas in a singleton object, so each is built once and reused.
 * Two are RowScope extensions that show plain text in row slots, and one draws a close icon. All
 * of their strings are resolved from resources during composition.
 */
@file:Suppress("ktlint")

package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

object ComposableSingletonsCommunityAppearanceUiKt {
  internal val `lambda$682954065`: @Composable RowScope.() -> Unit =
        {
                Text(
                    stringResource(
                        id =  R.string.comm_alias_how
                    )
                )
        }
    
  /**
   * No tint is given, unlike the guide's close icon, so this icon takes the surrounding content
   * color.
   */
  internal val `lambda$-514592783`: @Composable () -> Unit =
        {
                Icon(
                     Icons.Default.Close, 
                     stringResource(
                        id =  R.string.action_close
                    )
                )
        }
    
  /**
   * The action_close string appears here as visible text, while the icon above uses it only as a
   * description.
   */
  internal val `lambda$1343584141`: @Composable RowScope.() -> Unit =
        {
                Text(
                    stringResource(
                        id =  R.string.action_close
                    )
                )
        }
    
}
