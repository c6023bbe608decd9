package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.renvotro.midnightmessenger.R

/**
 * Shared composable lambdas used by the launch overlay.
 */
object ComposableSingletonsLaunchOverlayKt {
  /**
   * onSurfaceVariant overrides the content color a surrounding button would supply. The label
   * comes from string resources, so it follows the device locale, unlike the hard-coded invite
   * flow text.
   */
  val skipText: @Composable RowScope.() -> Unit = {
    Text(
      stringResource(R.string.action_skip),
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  // Label of the primary button: "get started" on the last page, "next" otherwise.
  val nextOrStartText: @Composable AnimatedContentScope.(@ParameterName(name = "lastPage") Boolean) -> Unit = { lastPage ->
    Text(
      stringResource(if (lastPage) R.string.onb_get_started else R.string.action_next),
      fontSize = AppType.bodyLarge,
      fontWeight = FontWeight.SemiBold
    )
  }
}
