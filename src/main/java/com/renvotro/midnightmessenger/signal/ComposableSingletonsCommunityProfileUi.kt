/*
 * Holds ready-made composable content for the community profile screens: a loading skeleton for a
 * community card, plus button labels, icons, dialog titles, text-field labels and placeholders.
 * Each piece is stored once as a field of a single object, so every caller that passes a given
 * field gets the same lambda instance. Lambdas with a RowScope receiver are bodies for row-based
 * slots such as button content, and the plain ones fill title, label, icon or placeholder slots.
 * None of them captures state; they read only string resources and the theme, so they can be used
 * in any order.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppDirection

/**
 * The backtick names break the usual property naming checks, so both naming inspections are
 * suppressed for the object.
 */
@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
internal object ComposableSingletonsCommunityProfileUiKt {

  // Loading placeholder shaped like a community card: banner, avatar and two text lines.
  internal val `lambda$-2052795675`: @Composable () -> Unit = {
      Column(
          modifier = Modifier,
          horizontalAlignment = Alignment.Start
      ) {
          // The banner spans the full width at CARD_BANNER height with square corners, so it meets
          // the card's edges directly.
          SkeletonBlock(
              Modifier
                  .fillMaxWidth()
                  .height(CARD_BANNER),
              shape = RoundedCornerShape(0.dp)
          )
          // Padding is applied on the sides and bottom only, leaving no top gap between the banner
          // and the row beneath it.
          Row(
              modifier = Modifier.padding(
                  start = 14.dp,
                  end = 14.dp,
                  bottom = 14.dp
              ),
              verticalAlignment = Alignment.Top
          ) {
              // Offsetting by minus half of CARD_AVATAR lifts the circle so its centre sits on the
              // banner's bottom edge; for a 64.dp avatar that is 32.dp upward. An offset moves
              // only the drawing, so the row still measures the avatar's full height.
              SkeletonBlock(
                  Modifier
                      .offset(y = -(CARD_AVATAR / 2))
                      .size(CARD_AVATAR),
                  shape = CircleShape
              )
              // Keeps a fixed 12.dp gap between the avatar and the text lines.
              Spacer(Modifier.width(12.dp))
              // weight(1f) gives this column whatever width the avatar and spacer leave. The 10.dp
              // top padding moves the lines down so they start clear of the raised avatar.
              Column(
                  modifier = Modifier
                      .weight(1f)
                      .padding(top = 10.dp),
                  verticalArrangement = Arrangement.spacedBy(8.dp)
              ) {
                  // Both fractions apply to the column's width: in a 200.dp column, this bar is
                  // 110.dp wide and the next is 170.dp, which gives a short line above a longer
                  // one.
                  SkeletonBlock(Modifier
                      .fillMaxWidth(0.55f)
                      .height(14.dp))
                  SkeletonBlock(Modifier
                      .fillMaxWidth(0.85f)
                      .height(12.dp))
              }
          }
      }
  }

  /**
   * This is a row-scoped slot body, so it can be passed directly where a button expects its
   * content.
   */
  internal val `lambda$1690224861`: @Composable RowScope.() -> Unit = {
      Text(stringResource(id = R.string.action_done))
  }

  internal val `lambda$-493732011`: @Composable () -> Unit = {
      Text(stringResource(R.string.comm_official_info))
  }

  /**
   * The back arrow carries a content description, so screen readers announce it. The same icon
   * also appears as separate fields further down.
   */
  internal val `lambda$-861790566`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
  }

  internal val `lambda$357969617`: @Composable () -> Unit = {
      Icon(Icons.Default.Share, stringResource(R.string.action_share))
  }

  /**
   * The icon's description is null because the text next to it already labels the button; an 18.dp
   * icon and a 6.dp gap come before the text.
   */
  internal val `lambda$-1082065156`: @Composable RowScope.() -> Unit = {
      Icon(Icons.Default.Edit, null, modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(6.dp))
      Text(stringResource(R.string.comm_edit_profile))
  }

  internal val `lambda$-1167301372`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_open_chat))
  }

  internal val `lambda$665535145`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_join_rules))
  }

  internal val `lambda$1420298514`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_leave))
  }

  internal val `lambda$-123834107`: @Composable RowScope.() -> Unit = {
      Icon(Icons.Default.PersonAdd, null, modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(6.dp))
      Text(stringResource(R.string.grp_invite_friends))
  }

  /**
   * The flag is drawn at 16.dp, smaller than the 18.dp icons in the other buttons.
   */
  internal val `lambda$-2057598828`: @Composable RowScope.() -> Unit = {
      Icon(Icons.Default.Flag, null, modifier = Modifier.size(16.dp))
      Spacer(Modifier.width(6.dp))
      Text(stringResource(R.string.comm_report_community))
  }

  internal val `lambda$-1194568938`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
  }

  internal val `lambda$-1721771986`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_close))
  }

  internal val `lambda$-1079782544`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_retry))
  }

  internal val `lambda$1178538377`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_open))
  }

  internal val `lambda$65233690`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
  }

  internal val `lambda$-59654411`: @Composable () -> Unit = {
      Text(stringResource(R.string.comm_open_website_title))
  }

  internal val `lambda$354639375`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_stay))
  }

  internal val `lambda$455621653`: @Composable () -> Unit = {
      Text(stringResource(R.string.comm_leave_text))
  }

  internal val `lambda$-1008863819`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
  }

  /**
   * The icon is tinted with the theme's onPrimary colour and padded by 6.dp inside its own bounds.
   */
  internal val `lambda$1235512367`: @Composable () -> Unit = {
      Icon(Icons.Default.AddPhotoAlternate, stringResource(R.string.comm_change_picture), modifier = Modifier.padding(6.dp), tint = MaterialTheme.colorScheme.onPrimary)
  }

  internal val `lambda$-612143012`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_remove_picture))
  }

  internal val `lambda$-175687085`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_remove_header))
  }

  internal val `lambda$155941397`: @Composable () -> Unit = {
      Text(stringResource(R.string.comm_community_name))
  }

  internal val `lambda$289505339`: @Composable () -> Unit = {
      Text(stringResource(R.string.comm_handle_label))
  }

  /**
   * Reuses the handle-label field instead of building a new lambda, and passes it to AppDirection.
   */
  internal val `lambda$-163412912`: @Composable () -> Unit = {
      AppDirection(ComposableSingletonsCommunityProfileUiKt.`lambda$289505339`)
  }

  /**
   * This is a fixed "@" string rather than a string resource, so it is the same in every locale.
   */
  internal val `lambda$-1911571423`: @Composable () -> Unit = {
      Text("@")
  }

  internal val `lambda$929868556`: @Composable () -> Unit = {
      Text(stringResource(R.string.comm_short_description))
  }

  /**
   * The placeholder is a literal string and is not looked up from resources.
   */
  internal val `lambda$-1035677126`: @Composable () -> Unit = {
      Text("https://…")
  }

  internal val `lambda$-2001402130`: @Composable () -> Unit = {
      Text(stringResource(R.string.comm_none))
  }

  /**
   * This cancel label is always white, whatever the theme's colours.
   */
  internal val `lambda$-1738168063`: @Composable RowScope.() -> Unit = {
      Text(stringResource(id = R.string.action_cancel), color = Color.White)
  }

  internal val `lambda$1398561023`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_use_this))
  }

  /**
   * The white tint fixes the arrow's colour regardless of the theme.
   */
  internal val `lambda$1438793551`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back), tint = Color.White)
  }

  internal val `lambda$-878040782`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_not_now))
  }

  internal val `lambda$-30777356`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_start_my_community))
  }

  /**
   * Shows the same text as the next field, but each field is a separate instance.
   */
  internal val `lambda$-129076580`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_how_it_works))
  }

  internal val `lambda$112077368`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.comm_how_it_works))
  }
}
