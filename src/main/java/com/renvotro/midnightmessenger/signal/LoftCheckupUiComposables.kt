package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * Shared button-slot content for the loft checkup UI: the "not now" label,
 * held as a single reusable instance.
 */
val notNowLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_not_now))
}
