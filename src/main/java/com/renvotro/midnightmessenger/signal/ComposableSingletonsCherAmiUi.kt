/*
 * Holds fixed composable lambdas for the Cher Ami screens, each stored once in a val so that
 * callers pass the same lambda object on every recomposition. Most of them show one string
 * resource as Text or one Icon. Lambdas typed with a RowScope receiver fit button content slots,
 * the one with a LazyItemScope receiver fits a lazy list item, and the untyped ones fit any plain
 * composable slot. The last two wrap earlier label lambdas in TextButtons that report the user's
 * answer to CherAmiCompanion.answerConsent.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Shared composable lambdas used by the Cher Ami screens, dialogs and buttons.
 */
internal object ComposableSingletonsCherAmiUi {
  /**
   * The LazyItemScope receiver means this can only be invoked inside a lazy list item. The 6 dp
   * start padding offsets the text from whatever precedes it in that item. The onSurfaceVariant
   * color and bodySmall size make it a muted status line rather than message text.
   */
  internal val lambdaNeg2042886486: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_thinking),
      modifier = Modifier.padding(start = 6.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = AppType.bodySmall,
    )
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts. The resource description gives screen
   * readers a label. The lambda at 139 has the same content but is a separate instance, so a
   * change here does not reach it.
   */
  internal val lambdaNeg2011541703 = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.action_back),
    )
  }

  internal val lambdaNeg1914403758 = @Composable {
    Text(
      text = stringResource(R.string.cami_forget_everything_body),
    )
  }

  /**
   * SemiBold weight sets this label apart from the plain-weight button labels elsewhere in the
   * object.
   */
  internal val lambdaNeg1817988191: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_open_chat),
      fontWeight = FontWeight.SemiBold,
    )
  }

  internal val lambdaNeg1717920265: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_cancel),
    )
  }

  /**
   * cami_guide_open appears in three variants. This one uses bodySmall size, the one at 72 uses
   * white text, and the one at 91 has a plain receiverless form, so each keeps its own styling.
   */
  internal val lambdaNeg1696114437: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_guide_open),
      fontSize = AppType.bodySmall,
    )
  }

  internal val lambdaNeg1568224605: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_guide_open),
      color = Color.White,
    )
  }

  internal val lambdaNeg1517701162 = @Composable {
    Text(
      text = stringResource(R.string.cami_ai_explain_body),
    )
  }

  internal val lambdaNeg1515397622: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_clear_chat),
    )
  }

  internal val lambdaNeg1493485098 = @Composable {
    Text(
      text = stringResource(R.string.cami_guide_open),
    )
  }

  internal val lambdaNeg1432964962: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_set_up),
    )
  }

  internal val lambdaNeg1401902432: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_open),
    )
  }

  internal val lambdaNeg1230173453 = @Composable {
    Text(
      text = stringResource(R.string.cami_forget_everything),
    )
  }

  internal val lambdaNeg1221401634: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_forget_all),
    )
  }

  internal val lambdaNeg1024110917 = @Composable {
    Text(
      text = stringResource(R.string.action_settings),
    )
  }

  internal val lambdaNeg976416125 = @Composable {
    Text(
      text = stringResource(R.string.cami_ai_card_title),
    )
  }

  internal val lambdaNeg966645564 = @Composable {
    Text(
      text = stringResource(R.string.cami_ai_card_body),
    )
  }

  internal val lambdaNeg720856872 = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.action_back),
    )
  }

  /**
   * The bold labelMedium text has 5 dp horizontal and 1 dp vertical padding. Its color is the
   * Material role for content drawn on a secondary container.
   */
  internal val lambdaNeg576354366 = @Composable {
    Text(
      text = stringResource(R.string.cami_ai_tag),
      modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
      color = MaterialTheme.colorScheme.onSecondaryContainer,
      fontWeight = FontWeight.Bold,
      fontSize = AppType.labelMedium,
    )
  }

  /**
   * The same delete label also exists at 190 and 257, each as its own instance, so editing one
   * leaves the other two unchanged.
   */
  internal val lambdaNeg517900792: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_delete),
    )
  }

  internal val lambdaNeg454864546: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_cancel),
    )
  }

  /**
   * The explicit primary tint overrides the content color the Icon would otherwise inherit from
   * its surroundings.
   */
  internal val lambdaNeg392257694 = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.Send,
      contentDescription = stringResource(R.string.action_send),
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * The error color marks reset as destructive. The lambda at 276 is identical, while 232 shows
   * the same string unstyled and without a RowScope receiver.
   */
  internal val lambdaNeg349459655: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_reset),
      color = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * labelMedium size keeps this report action label smaller than the default button text.
   */
  internal val lambdaNeg229349412: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_ai_report),
      fontSize = AppType.labelMedium,
    )
  }

  internal val lambdaNeg94617776: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_delete),
    )
  }

  internal val lambda141848115 = @Composable {
    Text(
      text = stringResource(R.string.cami_hide),
    )
  }

  internal val lambda224258200: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_cancel),
    )
  }

  /**
   * This label is used as the content of the consent-granting button at 305.
   */
  internal val lambda347335228: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_ai_allow),
    )
  }

  /**
   * This label is used as the content of the consent-declining button at 296.
   */
  internal val lambda366876350: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_ai_not_now),
    )
  }

  internal val lambda438385073 = @Composable {
    Text(
      text = stringResource(R.string.cami_reset_body),
    )
  }

  internal val lambda472295602 = @Composable {
    Text(
      text = stringResource(R.string.cami_clear_chat),
    )
  }

  internal val lambda1122615378 = @Composable {
    Text(
      text = stringResource(R.string.cami_reset),
    )
  }

  /**
   * This label shares its string and error color with 269, but the two are separate instances.
   */
  internal val lambda1131456607: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_forget_everything),
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val lambda1176548793 = @Composable {
    Text(
      text = stringResource(R.string.cami_ai_report_title),
    )
  }

  internal val lambda1237721934: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_ok),
    )
  }

  internal val lambda1424208263: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_delete),
    )
  }

  internal val lambda1511195349 = @Composable {
    Text(
      text = stringResource(R.string.cami_ai_explain_title),
    )
  }

  internal val lambda1592718810: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_forget_everything),
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val lambda1854376385: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cami_reset),
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val lambda1886722822 = @Composable {
    Text(
      text = stringResource(R.string.cami_hint),
    )
  }

  /**
   * Icons.Default refers to the filled icon set. MoreVert is not auto-mirrored, so it looks the
   * same in either layout direction.
   */
  internal val lambda6115763 = @Composable {
    Icon(
      imageVector = Icons.Default.MoreVert,
      contentDescription = stringResource(R.string.action_more),
    )
  }

  /**
   * The click handler always passes false, so this button records a refusal. lambda366876350 is
   * read when this lambda is composed, not when the object is built, so the declaration order of
   * the two fields does not matter.
   */
  internal val lambdaNeg995957247 = @Composable {
    TextButton(
      onClick = {
        CherAmiCompanion.answerConsent(false)
      },
      content = lambda366876350,
    )
  }

  /**
   * This is the counterpart of 296. Its click handler always passes true, so this button records
   * that the user allowed it, and its label comes from lambda347335228.
   */
  internal val lambdaNeg1015498369 = @Composable {
    TextButton(
      onClick = {
        CherAmiCompanion.answerConsent(true)
      },
      content = lambda347335228,
    )
  }
}
