/*
 * Holds two top-level composable lambdas that show localized labels, a row-scoped cancel text and
 * a title text.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

val savedCollectionCancelText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.action_cancel))
}

/**
 * This lambda has no RowScope receiver, so it fits slots that take a plain composable.
 */
val savedCollectionTitleText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.you_saved_title))
}
