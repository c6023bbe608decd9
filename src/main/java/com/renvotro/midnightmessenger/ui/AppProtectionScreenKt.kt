/*
 * Holds composable lambdas with a RowScope receiver, the shape Material3 buttons take as their
 * content slot, so callers can pass them straight in. Each lambda looks up its string resource
 * only when it is composed, which keeps the label in step with the current locale. Because each is
 * stored once in an object, a caller passes the same lambda instance on every recomposition.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

// Shared button contents for the app protection screen and its dialogs
internal object AppProtectionScreenKt {
    /**
     * The label comes from stringResource at composition time rather than when the object
     * initialises, so no Context is needed to create these values.
     */
    val retryContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_retry)) }

    val cancelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }

    val turnOffContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.you_lock_turn_off)) }

    /**
     * Shows the same resource as cancelContent but is a separate value, so editing one label
     * leaves the other unchanged.
     */
    val disableCancelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }

    /**
     * The only label here with an explicit typography style; the others use whatever text style
     * their caller supplies.
     */
    val unlockContent: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.you_lock_unlock), style = MaterialTheme.typography.titleMedium) }

    /**
     * Shows the same resource as turnOffContent, kept as its own value.
     */
    val disableTurnOffContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.you_lock_turn_off)) }

    val phoneSecurityContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.you_lock_phone_security)) }

    val manageContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.you_lock_manage)) }

    // Lock icon followed by the "lock now" label
    val lockNowContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.you_lock_now))
    }

    /**
     * Plain label with no icon, unlike lockNowContent above.
     */
    val protectionSettingsContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.you_lock_protection_settings)) }
}
