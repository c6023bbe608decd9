/*
 * Keeps the labels for the call review UI as composable lambdas on one object, and each one shows
 * a single string resource in a Text. The RowScope lambdas fit button-style row content, while the
 * plain ones fit title slots. action_cancel is defined twice, as two separate lambdas.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

object ComposableSingletonsCarrierCallReview {
  internal val `lambda$-460885583`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.call_review_open_app))
  }

  internal val `lambda$-895391181`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.action_cancel))
  }

  internal val `lambda$-1310530568`: @Composable () -> Unit = {
      Text(text = stringResource(id = R.string.call_review_title))
  }

  internal val `lambda$-192013697`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.call_review_check_again))
  }

  internal val `lambda$-1745839142`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.action_call))
  }

  internal val `lambda$-1382372644`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.action_cancel))
  }

  /**
   * Title for the native call review, kept apart from the call_review_title lambda above.
   */
  internal val `lambda$-414647071`: @Composable () -> Unit = {
      Text(text = stringResource(id = R.string.call_review_native_title))
  }
}
