/*
 * Holds a fixed set of composable lambdas, each of which draws either a back-arrow icon or one
 * Text read from a string resource. Each is a val created once when the object is first used, so
 * callers pass the same lambda instance on every recomposition. The lambdas share no state and can
 * be used in any order.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/** Shared composable lambdas for the About Developer screen: icons and button/dialog labels. */
object ComposableSingletonsAboutDeveloperScreenKt {

   /**
    * This is the only lambda that is not a Text, and its contentDescription gives screen readers
    * the action_back label.
    */
   internal val `lambda$586381154`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
   }

   /**
    * The RowScope receiver matches the content slot type of Material3 buttons.
    */
   internal val `lambda$1803054600`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.you_dev_tip_button))
   }

   internal val `lambda$1652868328`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_open))
   }

   /**
    * Its text is the same as the lambda at 44, but the two are separate instances.
    */
   internal val `lambda$1404900134`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
   }

   /**
    * Having no receiver fits slots typed as () -> Unit, such as a title.
    */
   internal val `lambda$468154945`: @Composable () -> Unit = {
      Text(stringResource(R.string.you_leaving_title))
   }

   internal val `lambda$79586217`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.you_tip_use_public))
   }

   internal val `lambda$_1792482190`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.you_tip_continue))
   }

   internal val `lambda$_598984752`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
   }

   internal val `lambda$_115977131`: @Composable () -> Unit = {
      Text(stringResource(R.string.you_dev_tip_title))
   }

   internal val `lambda$_972676417`: @Composable () -> Unit = {
      Text(stringResource(R.string.you_tip_custom))
   }

   internal val `lambda$_691048703`: @Composable () -> Unit = {
      Text(stringResource(R.string.you_tip_amount))
   }

   internal val `lambda$_803469597`: @Composable () -> Unit = {
      Text(stringResource(R.string.you_tip_private))
   }

   /**
    * stringResource reads the current configuration, so the text changes with the locale when it
    * recomposes.
    */
   internal val `lambda$_1210263718`: @Composable () -> Unit = {
      Text(stringResource(R.string.you_tip_public))
   }
}
