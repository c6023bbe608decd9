/*
 * Holds a composable label lambda whose text and style are looked up from resources and the
 * current MaterialTheme each time it composes.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * The lambda is created once with the object, so every caller shares one instance.
 */
internal object ComposableSingletonsPermissionPrompts {
    // "Not now" label shown inside the permission prompt's outlined button.
    val notNowLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.perm_not_now),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
