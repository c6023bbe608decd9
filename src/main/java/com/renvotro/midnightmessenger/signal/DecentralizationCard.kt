package com.renvotro.midnightmessenger.signal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * Kept at file level so every composition reuses one lambda; the onPrimaryContainer tint contrasts
 * only with primaryContainer surfaces.
 */
private val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.action_close),
        tint = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}
