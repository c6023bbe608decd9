/*
 * Holds composable lambdas with fixed English labels for the phone dial screen: one plain lambda
 * for a field label, and RowScope lambdas for button content.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPhoneDialActivityKt {
  internal val `lambda$-1147146746`: @Composable () -> Unit =
      @Composable {
        // These texts are string literals, not resources, so they stay the same whatever the
        // device locale.
        Text(text = "Phone number")
      }

  internal val `lambda$843817564`: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Review call")
      }

  internal val `lambda$821712324`: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Set up calls in CarrierMSG")
      }

  internal val `lambda$-483913751`: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Close")
      }
}
