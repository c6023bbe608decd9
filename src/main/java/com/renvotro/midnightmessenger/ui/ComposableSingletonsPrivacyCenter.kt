/*
 * Holds Compose content lambdas for icons, button labels and texts in a singleton, so each is
 * created once and the same instance is passed on every recomposition. Strings resolve through
 * stringResource only when a lambda runs.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsPrivacyCenter {

    /**
     * Given a content description so screen readers can announce the otherwise textless arrow.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
    }

    /**
     * The icon has no description because the Text beside it already labels the row.
     */
    val infoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Info, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.you_what_counts))
    }

    val gotItButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.you_got_it))
    }

    val whatCountsText: @Composable () -> Unit = {
        Text(stringResource(R.string.you_what_counts))
    }

    val privacyExplanationText: @Composable () -> Unit = {
        Text(stringResource(R.string.you_privacy_explanation))
    }
}
