/*
 * Holds ready-made composable lambdas, grouped by screen, that callers pass into Material slots
 * instead of writing the content inline. Because each lambda is a val on an object, it is created
 * once and reused across recompositions. Lambdas with a RowScope receiver match slots typed that
 * way, such as Material3 button content. Plain () -> Unit lambdas fit title, text and icon slots.
 * Every string is resolved with stringResource while composing, so the text follows the current
 * locale, and there is no shared mutable state or required call order.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import com.renvotro.midnightmessenger.R
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.MidnightPalette

// Shared composable contents for the buttons and icons of the chat wrapped screen.
internal object ComposableSingletons {
    /**
     * The tint is fixed to white whatever the theme. The localized content description is what
     * accessibility services announce for this icon.
     */
    val closeIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Close,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.compose_wrapped_close),
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
    /**
     * Unlike the other button labels here, this one sets its text color to white; the others take
     * the content color the surrounding button provides.
     */
    val replayButtonLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.compose_replay),
            color = androidx.compose.ui.graphics.Color.White
        )
    }
    val doneButtonLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.action_done))
    }
    val okButtonLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.action_ok))
    }

  /**
   * Labels for the connection screens: an about dialog, a delete confirmation, and done, cancel
   * and retry buttons.
   */
  object ConnectionStatesKt {
    val doneText: @Composable
    (RowScope.() -> Unit) = @Composable {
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
      // The delete label takes the error color from CherAmi.colors rather than the button's
      // content color, while the cancel label below keeps the default.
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
      // Centering and the labelLarge style are set here explicitly, so the retry label keeps them
      // in any slot it is placed in.
      Text(
        stringResource(R.string.action_retry),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge,
      )
    }
  }
  /**
   * Content for the community welcome card: a hide icon, a create button label and the animated
   * text for each step.
   */
  object CommunityWelcomeLabels {
    val hideIcon: @Composable
    (() -> Unit) = @Composable {
      // Tinted with MidnightPalette.ice instead of the default content color, and given a
      // localized description for accessibility.
      Icon(Icons.Default.Close, stringResource(R.string.comm_welcome_hide), tint = MidnightPalette.ice)
    }
    val createCommunityText: @Composable
    (RowScope.() -> Unit) = @Composable {
      Text(stringResource(R.string.comm_create_a_community), color = Color.White)
    }
    /**
     * This shape matches the content parameter of AnimatedContent, which invokes it with the step
     * being shown. Both titleRes and textRes must be valid string resource ids, because
     * stringResource throws when it cannot find the id.
     */
    val communityStepContent: @Composable
    (AnimatedContentScope.(CommunityStep) -> Unit) = @Composable { s ->
      Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // The step title is white, in bodyLarge and SemiBold, which sets it apart from the smaller
        // ice-colored text beneath it.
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


    /**
     * Icons, button labels and dialog texts for the verification screen. Most entries are RowScope
     * button labels, each showing one localized string at the default style.
     */
    internal object GetVerifiedScreenLabels {
        /**
         * Back arrow icon for the top bar.
         */
        internal val `lambda$679927136` = @Composable {
            // Only the icon is supplied here; the caller places it, for example inside a
            // navigation button.
            Icon(
                imageVector        = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back)
            )
        }

        /**
         * Bullet points describing the verification flow.
         */
        internal val `lambda$1901862256` = @Composable {
            // Uses 14 dp of padding around the list and 8 dp between rows. Alignment.Start keeps
            // the rows flush to the leading edge, which is the right side in right-to-left
            // locales.
            Column(
                modifier            = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each row pairs a fixed emoji with a localized string. The five calls appear in
                // the order written here.
                Point("🪪", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_app))
                Point("🙂", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_face))
                Point("🔞", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_age))
                Point("🗂️", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_stored))
                Point("1️⃣", androidx.compose.ui.res.stringResource(id = R.string.prof_verify_point_one))
            }
        }

        internal val `lambda$-543981406`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_start))
        }

        internal val `lambda$1183831215`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.pass_how_button))
        }

        internal val `lambda$505630816`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_finished))
        }

        internal val `lambda$-2061523859`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_open_again))
        }

        /**
         * This label is the only one in this group that overrides the font size, setting it to
         * AppType.labelMedium.
         */
        internal val `lambda$-1647057345`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.zkh_install_small), fontSize = AppType.labelMedium)
        }

        internal val `lambda$708283391`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_remove))
        }

        internal val `lambda$1792972096`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_start_again))
        }

        internal val `lambda$1992844738`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_check_again))
        }

        internal val `lambda$1757895613`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_check_again))
        }

        internal val `lambda$840414445`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.action_cancel))
        }

        /**
         * This and the next entry take no receiver, so they fit title and text slots, here for the
         * removal confirmation.
         */
        internal val `lambda$-144038030` = @Composable {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_remove_title))
        }

        internal val `lambda$804451699` = @Composable {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_remove_text))
        }

        internal val `lambda$643387147`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.action_retry))
        }

        internal val `lambda$2124948803`: @Composable RowScope.() -> Unit = {
            Text(androidx.compose.ui.res.stringResource(id = R.string.prof_verify_remove))
        }
    }

  /**
   * Holds the group badge shown in the inbox.
   */
  internal object InboxGroupsUiKt {
    internal val `commGroupLabel`: @Composable () -> Unit =
        @Composable {
      // The padding sits inside the Text, so it enlarges the badge around the label.
      // onSecondaryContainer is the theme's foreground color for secondaryContainer surfaces.
      Text(stringResource(R.string.comm_group),
          modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
          color = MaterialTheme.colorScheme.onSecondaryContainer, fontSize =
              AppType.labelMedium, fontWeight = FontWeight.Medium)
    }
  }

  /**
   * Labels for the keepsakes view: close, copy and remove actions and the title.
   */
  internal object KeepsakesUiLabels {
    internal val `closeAction`: @Composable RowScope.() -> Unit =
        @Composable {
      Text(stringResource(R.string.action_close))
    }

    /**
     * The prefix is joined in code rather than stored in the resource, so every locale shows the
     * same symbol followed by a space before the translated title.
     */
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
      // The error color here comes from MaterialTheme.colorScheme, unlike the delete label in
      // ConnectionStatesKt, which uses CherAmi.colors.
      Text(stringResource(R.string.keep_remove), color = MaterialTheme.colorScheme.error)
    }
  }
}
