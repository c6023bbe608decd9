/*
 * Fixed composable lambdas for the invite flow screens: a back icon, a search label and icon,
 * button labels and an empty-result message. Each is a val in an object, so every access returns
 * the same lambda instance.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the invite flow screens.
 */
object ComposableSingletonsInviteFlowKt {
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  val doneText: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  val searchText: @Composable () -> Unit = {
    Text("Search")
  }

  /**
   * A null content description marks this icon as decorative for accessibility services.
   */
  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  /**
   * The LazyItemScope receiver means this lambda can only run as the content of a lazy list item.
   */
  val noMatchesText: @Composable LazyItemScope.() -> Unit = {
    Text("No one with a phone number matches.", Modifier.padding(20.dp))
  }

  val reviewText: @Composable RowScope.() -> Unit = {
    Text("Review")
  }

  val openInTextingAppText: @Composable RowScope.() -> Unit = {
    Text("Open in my texting app")
  }
}
