/*
 * Top-level composable lambdas, each rendering one string resource as Text for a slot parameter.
 * Most take a RowScope receiver to fit Row-scoped content slots such as Material3 button content,
 * while the title and body lambdas take none. Strings resolve through stringResource at
 * composition time.
 */
@file:Suppress("unused")

package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

// Composable-lambda singletons — allocated once, not per recomposition.

internal val ringClosedChangeLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ring_closed_change))
}

/**
 * Shares ring_closed_setup with ringPromptSetupLabel, so editing that resource changes both
 * labels.
 */
internal val ringClosedSetupLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ring_closed_setup))
}

internal val allowFullScreenLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.call_setup_allow_full_screen))
}

internal val ringHelperGetLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ring_helper_get))
}

internal val ringHelperNotNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_not_now))
}

internal val ringHelperTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ring_helper_title))
}

/**
 * AppType.bodyMedium is passed as fontSize, so it must be a TextUnit size rather than a full text
 * style.
 */
internal val ringHelperBody: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.ring_helper_body),
        fontSize = AppType.bodyMedium,
    )
}

internal val ringPromptSetupLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ring_closed_setup))
}

internal val ringPromptNotNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_not_now))
}
