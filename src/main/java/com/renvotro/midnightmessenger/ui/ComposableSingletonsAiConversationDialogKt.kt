package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable lambdas from AiConversationDialog as singletons so they are created once and
 * reused across recompositions.
 */
object ComposableSingletonsAiConversationDialogKt {

  // "Done" label of the dialog's text button.
  internal val `lambda$_337578716`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Done"
    )
  }

  // Dialog icon.
  internal val `lambda$_296159190`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.AutoAwesome,
      contentDescription = null
    )
  }

  // Dialog title.
  internal val `lambda$_568595477`: @Composable () -> Unit = {
    Text(
      text = "Digest"
    )
  }
}
