/*
 * Holds five fixed composable lambdas as fields of a singleton object, so each block of content is
 * built once and the same instance can be handed to any slot that needs it. Two take no receiver:
 * a bold tag label and a white close icon. The other three are RowScope extensions that each
 * render one semibold string, so they fit row-shaped slots. Every lambda looks up its text from
 * string resources during composition, so the shown words follow the current locale. No state is
 * shared between them.
 */
@file:Suppress("ktlint")

package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

object ComposableSingletonsCherAmiGuideUiKt {
  /**
   * The text color is read from MaterialTheme.colorScheme at composition, so it follows the active
   * theme. The 4dp by 1dp padding keeps the tag compact, and its size comes from
   * AppType.labelMedium.
   */
  internal val `lambda$1076457903`: @Composable () -> Unit =
        {
                Text(
                    stringResource(
                        id =  R.string.cami_ai_tag
                    ),
                    Modifier.padding(
                        horizontal =  4.dp, 
                        vertical =  1.dp
                    ),
                    color =  MaterialTheme.colorScheme.onSecondaryContainer, 
                    fontSize =  AppType.labelMedium, 
                    fontWeight =  FontWeight.Bold
                )
        }
    
  /**
   * The close string is the icon's content description for accessibility, not visible text. The
   * white tint is fixed and does not follow the theme.
   */
  internal val `lambda$-1964923673`: @Composable () -> Unit =
        {
                Icon(
                     Icons.Default.Close, 
                     stringResource(
                        id =  R.string.action_close
                    ), 
                     tint =  Color.White
                )
        }
    
  /**
   * The RowScope receiver lets this text be placed in a row slot; it has the same shape as the two
   * lambdas below it.
   */
  internal val `lambda$536675039`: @Composable RowScope.() -> Unit =
        {
                Text(
                    stringResource(
                        id =  R.string.cami_guide_try
                    ),
                    fontWeight =  FontWeight.SemiBold
                )
        }
    
  internal val `lambda$1629895913`: @Composable RowScope.() -> Unit =
        {
                Text(
                    stringResource(
                        id =  R.string.cami_guide_choose_title
                    ),
                    fontWeight =  FontWeight.SemiBold
                )
        }
    
  internal val `lambda$-1579713558`: @Composable RowScope.() -> Unit =
        {
                Text(
                    stringResource(
                        id =  R.string.cami_set_up
                    ),
                    fontWeight =  FontWeight.SemiBold
                )
        }
    
}
