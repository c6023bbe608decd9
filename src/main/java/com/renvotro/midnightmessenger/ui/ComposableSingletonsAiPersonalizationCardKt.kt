package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable lambdas from AiPersonalizationCard as singletons so they are created once and
 * reused across recompositions.
 */
object ComposableSingletonsAiPersonalizationCardKt {

  // Label of the outlined reset button.
  internal val `lambda$134478936`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Reset learned style"
    )
  }
}
