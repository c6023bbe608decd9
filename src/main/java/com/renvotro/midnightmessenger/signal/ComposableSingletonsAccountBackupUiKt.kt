/*
 * Provides fixed composable lambdas that each draw one Text label from a string resource, for the
 * backup, restore and unlock UI. Each lambda is built once when the object initializes and kept in
 * a val, so callers reuse the same instance instead of creating a new lambda on every
 * recomposition. Lambdas with a RowScope receiver fit row slots such as Material 3 button content.
 * Those without a receiver fit plain slots such as titles and bodies.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

object ComposableSingletonsAccountBackupUiKt {
  /**
   * The RowScope receiver goes unused; it is there only so the lambda can be passed where a row
   * slot is expected.
   */
  internal val `lambda$-929967309`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.onb_backup_turn_on))
  }

  internal val `lambda$-681062753`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.you_bk_retry))
  }

  internal val `lambda$-317314830`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_auto_backup_now))
  }

  internal val `lambda$1504310633`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_auto_turn_off))
  }

  internal val `lambda$916596014`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_auto_turn_on))
  }

  /**
   * Only this label reads colorScheme.error from the current MaterialTheme, so its color follows
   * the active theme; the later delete label uses the default text color.
   */
  internal val `lambda$1986502506`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_auto_delete), color = MaterialTheme.colorScheme.error)
  }

  /**
   * This has the same text as the earlier turn-off label but is a separate instance, so editing
   * one leaves the other unchanged.
   */
  internal val `lambda$1943477473`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_auto_turn_off))
  }

  internal val `lambda$-1179219024`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }

  /**
   * This has no receiver, so it can be passed to a plain composable slot.
   */
  internal val `lambda$-849498123`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.login_auto_off_title))
  }

  internal val `lambda$-418581322`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.login_auto_off_body))
  }

  internal val `lambda$2136161496`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_auto_delete))
  }

  internal val `lambda$-887999513`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }

  internal val `lambda$-1853793556`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.login_auto_delete_title))
  }

  internal val `lambda$-59608211`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.login_auto_delete_body))
  }

  internal val `lambda$1694407001`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_auto_turn_on))
  }

  internal val `lambda$-1329754008`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }

  internal val `lambda$1999419245`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.login_auto_needs_code_title))
  }

  internal val `lambda$1230601854`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.onb_recovery_title))
  }

  internal val `lambda$1924605487`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_restore_retry))
  }

  internal val `lambda$238140979`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.login_unlock_code))
  }

  /**
   * This has a RowScope receiver for row content, unlike the plain unlock-code label above.
   */
  internal val `lambda$-995157475`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.login_unlock_button))
  }
}
