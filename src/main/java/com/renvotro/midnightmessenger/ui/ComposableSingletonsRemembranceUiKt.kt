/*
 * Defines a row-scoped composable lambda that shows the localized close label tinted with
 * CARD_INK; it is a top-level value, so it is built once and reused.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

val remembranceCloseText: @Composable (RowScope.() -> Unit) = {
    Text(
        stringResource(R.string.action_close),
        color = CARD_INK
    )
}
