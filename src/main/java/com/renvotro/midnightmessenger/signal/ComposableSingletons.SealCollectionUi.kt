/*
 * Composable lambdas for a back-arrow icon and an invite text label, defined once at top level for
 * reuse as slot content.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * The AutoMirrored arrow flips in right-to-left layouts, and the localized description labels the
 * icon for accessibility services.
 */
internal val sealBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back),
    )
}

internal val sealInviteLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.seal_invite))
}
