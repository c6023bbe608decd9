package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free composable slots used by the platform MMS dialogs and lists.
internal object `ComposableSingletons$PlatformMmsUiKt` {
  /**
   * Each slot is built once and reused, so every recomposition passes the same instance. None
   * captures state, so none needs remembering. The RowScope receiver fits Material3 button content
   * slots.
   */
  internal val `lambda$-1731315675`: @Composable RowScope.() -> Unit = {
    Text(text = "Keep editing")
  }

  internal val `lambda$1629848874`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  internal val `lambda$-1149311309`: @Composable RowScope.() -> Unit = {
    Text(text = "View")
  }

  internal val `lambda$1979678714`: @Composable RowScope.() -> Unit = {
    Text(text = "Phone connection settings")
  }

  internal val `lambda$-1074194987`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  internal val `lambda$-118599185`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  /**
   * The LazyItemScope receiver lets this serve directly as a lazy list item's content, and
   * fillMaxWidth stretches the bar across that item.
   */
  internal val `lambda$-556024108`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * With no receiver, this fits slots typed as plain () -> Unit.
   */
  internal val `lambda$-594451291`: @Composable () -> Unit = {
    Text(text = "Incoming pictures")
  }

  internal val `lambda$1710510360`: @Composable RowScope.() -> Unit = {
    Text(text = "Save again")
  }

  internal val `lambda$1060658115`: @Composable () -> Unit = {
    Text(text = "Picture send history")
  }

  /**
   * The error colour is read from the current MaterialTheme during composition, so it follows
   * theme changes.
   */
  internal val `lambda$-2120621763`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Could not start. Try again when ready.",
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val `lambda$-1895033784`: @Composable () -> Unit = {
    Text(text = "Picture activity")
  }

  internal val `lambda$1494521198`: @Composable () -> Unit = {
    Text(text = "Pictures & Wi-Fi calling")
  }

  internal val `lambda$1975561100`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  internal val `lambda$-1908795830`: @Composable RowScope.() -> Unit = {
    Text(text = "Help")
  }

  internal val `lambda$1045077224`: @Composable RowScope.() -> Unit = {
    Text(text = "Help")
  }

  internal val `lambda$709821371`: @Composable RowScope.() -> Unit = {
    Text(text = "Details")
  }

  internal val `lambda$-1844770710`: @Composable () -> Unit = {
    Text(text = "Send attachment?")
  }

  internal val `lambda$273155343`: @Composable RowScope.() -> Unit = {
    Text(text = "Download")
  }

  /**
   * With no visible label, contentDescription is the only text accessibility services get for this
   * icon.
   */
  internal val `lambda$1819360539`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Show pictures later",
      modifier = Modifier.size(18.dp),
    )
  }

  internal val `lambda$38155939`: @Composable RowScope.() -> Unit = {
    Text(text = "Send")
  }
}
