/*
 * Compose content lambdas are kept as fields of one singleton object, so each lambda is created
 * once and the same instance reaches every caller that passes it as slot content. Strings are read
 * from app resources when the lambda composes.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

/**
 * Shared composable lambdas for the passkey migration prompt: title, icon,
 * button contents and the "not now" text button label.
 */
object PasskeyMigrationUiSingletons {
    val titleText: @Composable () -> Unit = {
        Text(stringResource(R.string.login_passkey_migrate_title))
    }

    /**
     * The icon has no content description, so the label after it, spaced 8 dp away, carries the
     * button's accessible text.
     */
    val buttonIconAndLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Fingerprint, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.login_passkey_migrate_add))
    }

    /**
     * This is the same label as above, without the icon and spacer.
     */
    val buttonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.login_passkey_migrate_add))
    }

    val textButtonNotNow: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_not_now))
    }

    /**
     * With no RowScope receiver, this icon fits slots outside button rows.
     */
    val fingerprintIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Fingerprint, contentDescription = null)
    }
}
