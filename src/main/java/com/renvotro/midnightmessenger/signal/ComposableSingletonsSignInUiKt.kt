/*
 * Holds fixed composable lambdas that draw small pieces of a sign-in screen: a back icon, field
 * labels, an "@" prefix, a passkey button row, recovery texts and a restore label. Each lambda is
 * built once as a property of this object, so callers that take one get the same instance every
 * time.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppDirection

internal object ComposableSingletonsSignInUiKt {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the back string serves as its
     * accessibility description.
     */
    internal val `lambda$-674520607`: @Composable (() -> Unit) = {
      Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        stringResource(R.string.action_back),
      )
    }

    internal val `lambda$1236373986`: @Composable (() -> Unit) = {
      Text(stringResource(R.string.onb_username_label))
    }

    /**
     * Passes the username label lambda to AppDirection.
     */
    internal val `lambda$-455850003`: @Composable (() -> Unit) = {
      AppDirection(`lambda$1236373986`)
    }

    internal val `lambda$-1789527108`: @Composable (() -> Unit) = {
      Text("@")
    }

    /**
     * Draws nothing.
     */
    internal val `lambda$-338550406`: @Composable (() -> Unit) = {
    }

    internal val `lambda$1315709568`: @Composable (() -> Unit) = {
      Text(stringResource(R.string.onb_email_label))
    }

    /**
     * The RowScope receiver lets this fill a row slot. The icon has no content description, so
     * screen readers skip it and only the text is read, with an 8dp gap between them.
     */
    internal val `lambda$-386471014`: @Composable (RowScope.() -> Unit) = {
      Icon(Icons.Default.Fingerprint, null)
      Spacer(Modifier.width(8.dp))
      Text(stringResource(R.string.onb_use_my_passkey))
    }

    internal val `lambda$-1180243249`: @Composable (() -> Unit) = {
      Text(stringResource(R.string.onb_recovery_title))
    }

    internal val `lambda$2042950242`: @Composable (() -> Unit) = {
      Text(stringResource(R.string.onb_recovery_field_help))
    }

    internal val `lambda$-190592383`: @Composable (RowScope.() -> Unit) = {
      Text(stringResource(R.string.onb_start_fresh))
    }

    /**
     * The 14dp padding applies to the text itself.
     */
    internal val `lambda$-853161952`: @Composable (() -> Unit) = {
      Text(
        stringResource(R.string.onb_back_in_restore),
        Modifier.padding(14.dp),
        fontWeight = FontWeight.SemiBold,
      )
    }
}
