/*
 * Keeps the mesh lab screen's clear label and three list section headers as composable lambdas,
 * created once and handed out through numbered internal getters. The clear label takes a RowScope
 * receiver, which matches Material3 button content. The headers take LazyItemScope, so they can be
 * passed straight to a lazy list item. Each lambda resolves its string and style when it runs.
 */
package com.renvotro.midnightmessenger.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

@Suppress("ktlint", "detekt", "ktlint:standard:property-naming")
object ComposableSingletonsMeshLabUiKt {
  private var clearText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_lab_clear))
    }

  /**
   * titleSmall is read from MaterialTheme at composition, so all three headers follow the
   * enclosing theme.
   */
  private var neighboursHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_lab_neighbours),
          style = MaterialTheme.typography.titleSmall)
    }

  private var messagesHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_lab_messages),
          style = MaterialTheme.typography.titleSmall)
    }

  private var eventsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_lab_events),
          style = MaterialTheme.typography.titleSmall)
    }

  internal val `lambda$1218464576`: @Composable RowScope.() -> Unit
    get() = clearText

  internal val `lambda$1694053065`: @Composable LazyItemScope.() -> Unit
    get() = neighboursHeader

  internal val `lambda$656936488`: @Composable LazyItemScope.() -> Unit
    get() = messagesHeader

  internal val `lambda$-380180089`: @Composable LazyItemScope.() -> Unit
    get() = eventsHeader
}
