package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.MidnightPalette

/**
 * Each slot lambda is built once and shared, so callers pass the same instance on every
 * recomposition instead of allocating a new one.
 */
internal object ComposableSingletons {
  object ConnectionStatesKt {
    /**
     * The RowScope receiver lets these lambdas fill Button-style content slots directly.
     */
    val doneText: @Composable
    (RowScope.() -> Unit) = @Composable {
      // stringResource is resolved each time the lambda composes, so a locale change is picked up
      // without rebuilding the lambda.
      Text(stringResource(R.string.action_done))
    }
    val aboutTitle: @Composable
    (() -> Unit) = @Composable {
      Text(stringResource(R.string.chatlist_about_title))
    }
    val aboutBody: @Composable
    (() -> Unit) = @Composable {
      Text(stringResource(R.string.chatlist_about_body))
    }
    val deleteText: @Composable
    (RowScope.() -> Unit) = @Composable {
      // The error color marks delete as the destructive choice.
      Text(
        stringResource(R.string.action_delete),
        color = CherAmi.colors.error,
      )
    }
    val cancelText: @Composable
    (RowScope.() -> Unit) = @Composable {
      Text(stringResource(R.string.action_cancel))
    }
    val deleteTitle: @Composable
    (() -> Unit) = @Composable {
      Text(stringResource(R.string.conn_delete_title))
    }
    val deleteBody: @Composable
    (() -> Unit) = @Composable {
      Text(stringResource(R.string.conn_delete_body))
    }
    val retryLabel: @Composable
    (RowScope.() -> Unit) = @Composable {
      Text(
        stringResource(R.string.action_retry),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge,
      )
    }
  }
  object CommunityWelcomeKt {
    val hideIcon: @Composable
    (() -> Unit) = @Composable {
      Icon(Icons.Default.Close, stringResource(R.string.comm_welcome_hide), tint = MidnightPalette.ice)
    }
    val createCommunityText: @Composable
    (RowScope.() -> Unit) = @Composable {
      Text(stringResource(R.string.comm_create_a_community), color = Color.White)
    }
    /**
     * AnimatedContent may render the outgoing and incoming step at the same time during a
     * transition, so the texts must come from the lambda's own `s`, not from outer state.
     */
    val communityStepContent: @Composable
    (AnimatedContentScope.(CommunityStep) -> Unit) = @Composable { s ->
      Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(
          stringResource(s.titleRes),
          color = Color.White,
          fontSize = AppType.bodyLarge,
          fontWeight = FontWeight.SemiBold,
        )
        Text(
          stringResource(s.textRes),
          color = MidnightPalette.ice,
          fontSize = AppType.bodySmall,
        )
      }
    }
  }
}
