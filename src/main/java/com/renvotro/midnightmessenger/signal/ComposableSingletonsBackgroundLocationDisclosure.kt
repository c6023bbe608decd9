/*
 * Four composable lambdas each show one localized string resource as Text. The three label lambdas
 * take a RowScope receiver, so they fit Row-based slots such as Material 3 button content.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * Shared composable lambdas for the background location disclosure dialog: the button labels
 * and the title text.
 */
internal object ComposableSingletonsBackgroundLocationDisclosure {
  /**
   * Each lambda is a val in an object, so callers reuse one instance rather than building a new
   * lambda per recomposition.
   */
  val contextualContinue: @Composable (RowScope.() -> Unit) =
      { Text(text = stringResource(R.string.locbg_continue)) }

  val contextualNotNow: @Composable (RowScope.() -> Unit) =
      { Text(text = stringResource(R.string.locbg_not_now)) }

  val contextualSettings: @Composable (RowScope.() -> Unit) =
      { Text(text = stringResource(R.string.locbg_settings)) }

  /**
   * Has no receiver, unlike the labels, so it fits plain composable slots.
   */
  val contextualTitle: @Composable () -> Unit =
      { Text(text = stringResource(R.string.locbg_title)) }
}
