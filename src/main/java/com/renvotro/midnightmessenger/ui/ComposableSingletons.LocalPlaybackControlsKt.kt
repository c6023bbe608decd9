/*
 * Fixed composable lambdas for the local playback controls: icons for skipping back and forward by
 * ten seconds, and a restart button label. Each is created once in the object and reused on every
 * access.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the local playback controls.
 */
object ComposableSingletonsLocalPlaybackControlsKt {
  val replayIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Replay10, contentDescription = "Back 10 seconds")
  }

  val forwardIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Forward10, contentDescription = "Forward 10 seconds")
  }

  /**
   * The RowScope receiver matches a button's content slot.
   */
  val restartText: @Composable RowScope.() -> Unit = {
    Text("Restart")
  }
}
