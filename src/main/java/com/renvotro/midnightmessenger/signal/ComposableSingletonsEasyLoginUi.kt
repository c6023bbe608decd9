/*
 * Holds fixed pieces of composable content for the easy login screens: button labels,
 * icon-and-text rows, a back-arrow icon and a dialog-style title. Each is a stateless lambda
 * stored once in an object, so every caller reuses the same instance. Strings are resolved through
 * stringResource when the lambda composes, so text follows the current configuration. Most lambdas
 * have a RowScope receiver and can only be passed to row-scoped slots, while the back icon and the
 * password title are plain composables.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Password
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Shared composable lambdas for the easy login screens (button contents, icons and titles).
 */
internal object ComposableSingletonsEasyLoginUiKt {
  /**
   * The RowScope receiver is what allows Modifier.weight(1f) on the Column below. The column gets
   * the width left after the icon and the 12dp spacer, so a long detail line wraps rather than
   * pushing the row wider.
   */
  val `lambda$260421761`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Fingerprint, contentDescription = null)
    Spacer(Modifier.width(12.dp))
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // The title line is bold and in the larger size. The detail line below it uses the smaller
      // size.
      Text(stringResource(R.string.login_passkey_create), fontWeight = FontWeight.SemiBold, fontSize = AppType.bodyLarge)
      Text(stringResource(R.string.login_passkey_detail), fontSize = AppType.bodySmall)
    }
  }

  /**
   * The icon's contentDescription is null because the text next to it already names the action for
   * accessibility.
   */
  val `lambda$444033513`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Password, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.login_use_password))
  }

  /**
   * This uses the same label as the passkey row above but with tighter 8dp spacing and no detail
   * line.
   */
  val `lambda$-399876247`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Fingerprint, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.login_passkey_create))
  }

  val `lambda$-1069865841`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.login_code_view))
  }

  /**
   * This is identical to the done label further down, but as a separate instance. Editing one does
   * not change the other.
   */
  val `lambda$1658043681`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_done))
  }

  val `lambda$517132574`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_open))
  }

  /**
   * This is the only icon here with a content description, because no text accompanies it.
   */
  val `lambda$1647112694`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
  }

  val `lambda$505786275`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.login_methods_remove))
  }

  val `lambda$-510552847`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.login_methods_add_passkey))
  }

  /**
   * Unlike every other label here, this one is drawn in the theme's error color.
   */
  val `lambda$1319475303`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.login_methods_remove_password), color = MaterialTheme.colorScheme.error)
  }

  val `lambda$-795541123`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.login_methods_totp_turn_off))
  }

  val `lambda$141616134`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.login_methods_totp_setup))
  }

  val `lambda$1154630389`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.login_password_save))
  }

  val `lambda$913202502`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  /**
   * The plain, non-row receiver lets this fill slots that are not row-scoped.
   */
  val `lambda$-1293430431`: @Composable () -> Unit = {
    Text(stringResource(R.string.login_password_title))
  }

  val `lambda$978210932`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_done))
  }

  /**
   * This repeats the cancel label above as a separate instance.
   */
  val `lambda$1382183690`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  val `lambda$-1712895107`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.login_totp_turn_on))
  }
}
