/*
 * Gathers the offline mesh screen's fixed labels, back icon and dialog texts as composable
 * lambdas. Each is created once in this singleton and returned by a numbered internal getter. The
 * clear, protest warning, panic and panic account dialogs share one shape: a title and a body
 * typed () -> Unit, plus RowScope labels for their buttons. Strings, the error colour and the body
 * font size are resolved when a lambda composes, not when the object loads, so they track locale
 * and theme.
 */
package com.renvotro.midnightmessenger.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

@Suppress("ktlint", "detekt", "ktlint:standard:property-naming")
object ComposableSingletonsOfflineMeshUiKt {
  private var explainerLinkText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_explainer_link))
    }

  /**
   * The string is the contentDescription that screen readers announce. The plain () -> Unit type
   * fits an icon slot rather than button content.
   */
  private var backIcon: @Composable () -> Unit = @Composable {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = stringResource(id = R.string.action_back))
    }

  private var meetButtonText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_meet_button))
    }

  private var labLinkText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_lab_link))
    }

  private var clearButtonText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_clear_button))
    }

  /**
   * The only label here tinted with colorScheme.error. The colour is read from the active theme on
   * each composition, so it follows a scheme change.
   */
  private var clearConfirmText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_clear_confirm),
          color = MaterialTheme.colorScheme.error)
    }

  /**
   * clearCancelText, protestCancelText, panicCancelText and panicAccountCancelText all show
   * action_cancel but stay separate instances with separate getters. Changing one dialog's cancel
   * label leaves the others untouched.
   */
  private var clearCancelText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.action_cancel))
    }

  private var clearTitle: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_clear_title))
    }

  private var clearBody: @Composable () -> Unit = @Composable {
      // Only the font size is set, to AppType.bodyMedium, and the other style attributes come from
      // the surrounding text style. protestWarnBody, panicBody and panicAccountBody use the same
      // size, while the titles set none.
      Text(text = stringResource(id = R.string.mesh_clear_body), fontSize = AppType.bodyMedium)
    }

  /**
   * The 12h and 24h labels are typed () -> Unit, not RowScope, so they fit slots that take a plain
   * composable rather than button content.
   */
  private var protest12hText: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_protest_12h))
    }

  private var protest24hText: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_protest_24h))
    }

  private var protestTurnOnText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_protest_turn_on))
    }

  private var protestCancelText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.action_cancel))
    }

  private var protestWarnTitle: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_protest_warn_title))
    }

  private var protestWarnBody: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_protest_warn_body), fontSize =
          AppType.bodyMedium)
    }

  private var panicAccountButtonText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_panic_account_button))
    }

  private var panicCancelText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.action_cancel))
    }

  /**
   * panicTitle and panicBody pair with panicCancelText. panicAccountTitle and panicAccountBody
   * pair with panicAccountCancelText, which keeps the two panic dialogs independent.
   */
  private var panicTitle: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_panic_title))
    }

  private var panicBody: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_panic_body), fontSize = AppType.bodyMedium)
    }

  private var panicAccountCancelText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.action_cancel))
    }

  private var panicAccountTitle: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_panic_account_title))
    }

  private var panicAccountBody: @Composable () -> Unit = @Composable {
      Text(text = stringResource(id = R.string.mesh_panic_account_body), fontSize =
          AppType.bodyMedium)
    }

  /**
   * backText reuses action_back, the same string the back icon announces. It is a RowScope label,
   * so it suits a button, unlike backIcon.
   */
  private var backText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.action_back))
    }

  private var nextText: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(id = R.string.action_next))
    }

  /**
   * The getters are not in declaration order. Each only returns its private var, so every read
   * yields the same lambda instance, and nothing in this object reassigns those vars.
   */
  internal val `lambda$867396200`: @Composable RowScope.() -> Unit
    get() = protestCancelText

  internal val `lambda$1148955516`: @Composable () -> Unit
    get() = protest24hText

  internal val `lambda$-531557402`: @Composable RowScope.() -> Unit
    get() = protestTurnOnText

  internal val `lambda$443047841`: @Composable RowScope.() -> Unit
    get() = meetButtonText

  internal val `lambda$710284471`: @Composable () -> Unit
    get() = panicAccountBody

  internal val `lambda$-1625571854`: @Composable RowScope.() -> Unit
    get() = panicAccountButtonText

  internal val `lambda$-409326342`: @Composable RowScope.() -> Unit
    get() = panicCancelText

  internal val `lambda$1690729070`: @Composable () -> Unit
    get() = protestWarnBody

  internal val `lambda$-2100134250`: @Composable RowScope.() -> Unit
    get() = explainerLinkText

  internal val `lambda$1551127954`: @Composable () -> Unit
    get() = backIcon

  internal val `lambda$351311360`: @Composable () -> Unit
    get() = panicBody

  internal val `lambda$-834335158`: @Composable RowScope.() -> Unit
    get() = clearCancelText

  internal val `lambda$439149956`: @Composable () -> Unit
    get() = clearBody

  internal val `lambda$-1264189336`: @Composable RowScope.() -> Unit
    get() = backText

  internal val `lambda$-899613467`: @Composable () -> Unit
    get() = clearTitle

  internal val `lambda$783105292`: @Composable RowScope.() -> Unit
    get() = clearConfirmText

  internal val `lambda$-1944301747`: @Composable RowScope.() -> Unit
    get() = clearButtonText

  internal val `lambda$1923311173`: @Composable () -> Unit
    get() = protest12hText

  internal val `lambda$-118106831`: @Composable RowScope.() -> Unit
    get() = panicAccountCancelText

  internal val `lambda$1229699857`: @Composable RowScope.() -> Unit
    get() = nextText

  internal val `lambda$-1156231379`: @Composable () -> Unit
    get() = protestWarnTitle

  internal val `lambda$-1083900874`: @Composable () -> Unit
    get() = panicAccountTitle

  /**
   * labLinkText and explainerLinkText are both RowScope labels, so they can sit inside button
   * content.
   */
  internal val `lambda$2053994453`: @Composable RowScope.() -> Unit
    get() = labLinkText

  internal val `lambda$-79605441`: @Composable () -> Unit
    get() = panicTitle
}
