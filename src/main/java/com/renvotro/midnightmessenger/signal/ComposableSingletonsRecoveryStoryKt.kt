/*
 * Holds composable lambdas as fields of one object, so each is created once and the same instance
 * is reused on every composition; they supply icon, label, title and body content for the recovery
 * story screen.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

/**
 * The backtick name with a dollar sign breaks Kotlin class naming rules, so the lint warning is
 * silenced.
 */
@Suppress("ClassName")
object ComposableSingletonsRecoveryStoryKt {
  internal val `lambda$-881541140`: @Composable () -> Unit =
      {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.action_back),
        )
      }

  /**
   * The RowScope receiver means this lambda can only be passed to a Row-based content slot.
   */
  internal val `lambda$-2142190318`: @Composable RowScope.() -> Unit =
      {
        Text(stringResource(R.string.onb_got_it))
      }

  internal val `lambda$1082835563`: @Composable () -> Unit =
      {
        Text(stringResource(R.string.onb_story_screen_title))
      }

  /**
   * Height is capped at 520dp, and taller story text scrolls inside that box.
   */
  internal val `lambda$-2089852534`: @Composable () -> Unit =
      {
        RecoveryStoryContent(
            Modifier
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
        )
      }

  /**
   * Renders nothing.
   */
  internal val `lambda$1693675174`: @Composable () -> Unit = {}
}
