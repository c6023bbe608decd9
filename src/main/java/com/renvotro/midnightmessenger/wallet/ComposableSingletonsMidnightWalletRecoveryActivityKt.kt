/*
 * Holds fixed composable lambdas for the wallet recovery screen: a back-arrow icon, button labels,
 * and a replace dialog's title and body. Each is created once as a val of this object, so callers
 * reuse the same lambda instance on every recomposition. The RowScope receivers match the content
 * slot of Material 3 buttons.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

// Shared composable lambdas for the wallet recovery screen's bars, buttons and dialog.
internal object ComposableSingletonsMidnightWalletRecoveryActivityKt {
  /**
   * The content description comes from a string resource, so screen readers announce the localized
   * back label. The AutoMirrored icon flips in right-to-left layouts.
   */
  internal val `lambda$-922288365`: @Composable () -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
  }
  internal val `lambda$-474454430`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_restore_file_action))
  }
  internal val `lambda$-38455502`: @Composable RowScope.() -> Unit = {
      Text(text = "Open guardian preview")
  }
  internal val `lambda$207112242`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_written_down))
  }
  internal val `lambda$285545937`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_check_action))
  }
  internal val `lambda$-696933282`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_show_again))
  }
  internal val `lambda$-510035926`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_saved_there))
  }
  internal val `lambda$-902120643`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_didnt_save))
  }
  internal val `lambda$730701440`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_restore_action))
  }
  /**
   * Renders the same restore label as the previous lambda, but as a separate instance.
   */
  internal val `lambda$-2102563341`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_restore_action))
  }
  internal val `lambda$-1349456758`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_replace_action))
  }
  internal val `lambda$1442412232`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.wal_rec_keep_current))
  }
  /**
   * This title and the body below take no RowScope receiver, so they fit plain composable slots
   * such as an AlertDialog's title and text.
   */
  internal val `lambda$-1915522077`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.wal_rec_replace_title))
  }
  internal val `lambda$1627896066`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.wal_rec_replace_body))
  }
}
