package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Each lambda is held in a val of an object, so every caller receives the same instance instead of
 * a fresh one on each call.
 */
internal object ComposableSingletons {
  internal object InboxGroupsUiKt {
    internal val `commGroupLabel`: @Composable () -> Unit =
        @Composable {
      Text(stringResource(R.string.comm_group),
          modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
          color = MaterialTheme.colorScheme.onSecondaryContainer, fontSize =
              AppType.labelMedium, fontWeight = FontWeight.Medium)
    }
  }

  internal object KeepsakesUiKt {
    /**
     * The RowScope receiver lets these lambdas fill content slots whose parameter type expects a
     * RowScope receiver.
     */
    internal val `closeAction`: @Composable RowScope.() -> Unit =
        @Composable {
      Text(stringResource(R.string.action_close))
    }

    internal val `keepTitle`: @Composable () -> Unit =
        @Composable {
      // Dove emoji in front of the title
      Text("\uD83D\uDD4A\uFE0F " + stringResource(R.string.keep_title))
    }

    internal val `copyAction`: @Composable RowScope.() -> Unit =
        @Composable {
      Text(stringResource(R.string.action_copy))
    }

    internal val `removeAction`: @Composable RowScope.() -> Unit =
        @Composable {
      // The error color sets removal apart from the neutral close and copy labels.
      Text(stringResource(R.string.keep_remove), color = MaterialTheme.colorScheme.error)
    }
  }
}
