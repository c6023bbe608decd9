/*
 * Holds composable lambdas that draw localized labels for the call stage UI. Each one lives in a
 * field of a single object, so it is built once and every caller gets the same instance on each
 * recomposition. The RowScope lambdas fit slots such as button content, and the plain lambda suits
 * a title slot.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

internal object ComposableSingletonsCallStageKt {
  internal val `lambda$2007888080`: @Composable RowScope.() -> Unit =
      @Composable {
        // The retry label uses CALL_INK at semibold weight, which sets it apart from the muted,
        // smaller details label below.
        Text(text = stringResource(id = R.string.call_retry), color = CALL_INK, fontSize =
            AppType.bodyMedium, fontWeight = FontWeight.SemiBold)
      }

  internal val `lambda$1318056590`: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.call_details), color = CALL_MUTED, fontSize =
            AppType.labelMedium)
      }

  internal val `lambda$-1785821897`: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.action_done))
      }

  internal val `lambda$-594267394`: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.call_key_check_title))
      }
}
