/*
 * Keeps shared composable lambdas for the phone call screen's merge and audio dialogs. The plain
 * lambdas draw dialog titles, and the RowScope lambdas draw button labels. Because each lambda is
 * a field of one object, it is allocated once and reused by every caller.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsPhoneCallScreenKt {
  internal val `lambda$-849197330`: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.action_cancel))
      }

  internal val `lambda$1354720501`: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.call_merge_title))
      }

  internal val `lambda$627413444`: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.call_merge_conference))
      }

  internal val `lambda$-754003907`: @Composable RowScope.() -> Unit =
      @Composable {
        // This lambda and the last one in the object show the same done text, but they are
        // distinct instances, so an identity check between them is false.
        Text(text = stringResource(id = R.string.action_done))
      }

  internal val `lambda$-609153532`: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.call_audio_title))
      }

  internal val `lambda$1398890849`: @Composable RowScope.() -> Unit =
      @Composable {
        // Only this audio-devices label sets a color, CALL_INK. The other labels here take the
        // color of their surrounding content.
        Text(text = stringResource(id = R.string.call_audio_devices), color = CALL_INK)
      }

  internal val `lambda$1933219967`: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.action_done))
      }
}
