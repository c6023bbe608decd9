/*
 * Holds fixed composable lambdas for an RCS status dialog: its title and the done and check-again
 * button contents, all with literal English text rather than string resources.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRcsStatusDialog {
  val doneButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Done") }

  val rcsTitle: @Composable () -> Unit = {
      Text(text = "RCS")
  }

  val checkAgainButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = "Check again")
  }
}
