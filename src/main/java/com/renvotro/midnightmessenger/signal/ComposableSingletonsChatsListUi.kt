/*
 * Holds prebuilt Compose content lambdas for the chat list's delete dialog, reorder controls and
 * swipe-to-delete label. Callers pass them into layout slots. Lambdas with a RowScope receiver fit
 * row-based slots such as button content. The plain lambdas fit slots without that receiver, such
 * as a dialog title. All text comes from string resources, so it follows the device locale.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

/**
 * As Kotlin object properties, these lambdas are created once, when the object is first accessed,
 * and the same instances are reused on every recomposition.
 */
internal object ComposableSingletonsChatsListUiKt {

  /**
   * Uses the theme's error color so the confirming action stands out as destructive, unlike the
   * plain cancel label that follows.
   */
  val `lambda$1684863334`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(
          text = androidx.compose.ui.res.stringResource(R.string.chat_delete_confirm),
          color = androidx.compose.material3.MaterialTheme.colorScheme.error,
      )
  }

  val `lambda$-103006488`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text =
          androidx.compose.ui.res.stringResource(R.string.action_cancel))
  }

  /**
   * Has no RowScope receiver, unlike its neighbours, so it can only go into slots typed as a plain
   * composable.
   */
  val `lambda$-2138818259`: @Composable () -> Unit = {
      androidx.compose.material3.Text(text =
          androidx.compose.ui.res.stringResource(R.string.chat_delete_title))
  }

  /**
   * The fixed escaped prefix and space are joined in code rather than stored in the resource, so
   * translations supply only the words.
   */
  val `lambda$1909345057`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "\ud83d\uddc4 " +
          androidx.compose.ui.res.stringResource(R.string.chat_delete_archive_instead))
  }

  val `lambda$262516888`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "\ud83c\udf19 " +
          androidx.compose.ui.res.stringResource(R.string.chat_delete_mute_instead))
  }

  /**
   * The icon's description is null because the adjacent text already names the action, and the
   * 6.dp spacer separates icon from label.
   */
  val `lambda$-1571893443`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Icon(
          imageVector = androidx.compose.material.icons.Icons.Filled.KeyboardArrowUp,
          contentDescription = null,
      )
      androidx.compose.foundation.layout.Spacer(
          modifier = androidx.compose.ui.Modifier.width(6.dp),
      )
      androidx.compose.material3.Text(text =
          androidx.compose.ui.res.stringResource(R.string.chatlist_move_up))
  }

  val `lambda$-441106818`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Icon(
          imageVector = androidx.compose.material.icons.Icons.Filled.KeyboardArrowDown,
          contentDescription = null,
      )
      androidx.compose.foundation.layout.Spacer(
          modifier = androidx.compose.ui.Modifier.width(6.dp),
      )
      androidx.compose.material3.Text(text =
          androidx.compose.ui.res.stringResource(R.string.chatlist_move_down))
  }

  val `lambda$1999901945`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text =
          androidx.compose.ui.res.stringResource(R.string.action_done))
  }

  val `lambda$929960530`: @Composable () -> Unit = {
      androidx.compose.material3.Text(text =
          androidx.compose.ui.res.stringResource(R.string.pin_reorder_title))
  }

  /**
   * Both the icon tint and the text use the error color so the whole swipe label reads as a single
   * destructive cue.
   */
  val `lambda$-1365774141`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Icon(
          imageVector = androidx.compose.material.icons.Icons.Filled.Delete,
          contentDescription = null,
          tint = androidx.compose.material3.MaterialTheme.colorScheme.error,
      )
      androidx.compose.foundation.layout.Spacer(
          modifier = androidx.compose.ui.Modifier.width(6.dp),
      )
      androidx.compose.material3.Text(
          text = androidx.compose.ui.res.stringResource(R.string.chat_swipe_delete),
          color = androidx.compose.material3.MaterialTheme.colorScheme.error,
      )
  }
}
