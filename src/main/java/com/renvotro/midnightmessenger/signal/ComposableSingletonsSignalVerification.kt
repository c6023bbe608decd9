/*
 * Holds composable lambdas for a verification view: a verified-user icon and three labels for
 * Row-based slots, covering close, stop scanning and accepting a changed key. Each lambda is
 * stored in a val on the object, so every read returns the same instance.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import androidx.compose.material.icons.filled.VerifiedUser

object ComposableSingletonsSignalVerification {

    /**
     * The content description is null, so accessibility services treat the icon as decorative.
     */
    internal val lambda_424807182: @androidx.compose.runtime.Composable () -> Unit = { androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Default.VerifiedUser, contentDescription = null) }

    internal val lambda_1463251474: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.action_close)) }

    internal val lambda_2124730077: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.chat_safety_stop_scanning)) }

    /**
     * Reads its label text from chat_key_changed_accept.
     */
    internal val lambda_147272013: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.chat_key_changed_accept)) }
}
