/*
 * Holds five composable labels, each a Text showing one string resource; because they are fields
 * of a single object, each lambda is built once and the same instance is reused.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

// Button label contents shared by the community onboarding screens.
internal object ComposableSingletonsCommunityOnboarding {
    /**
     * The RowScope receiver fits row-shaped content slots such as a button's, and the string is
     * resolved during composition.
     */
    internal val lambda1: @Composable
    (RowScope.() -> Unit) = { Text(stringResource(R.string.action_skip)) }

    internal val lambda2: @Composable
    (RowScope.() -> Unit) = { Text(stringResource(R.string.action_back)) }

    internal val lambda3: @Composable
    (RowScope.() -> Unit) = { Text(stringResource(R.string.onb_start_using)) }

    internal val lambda4: @Composable
    (RowScope.() -> Unit) = { Text(stringResource(R.string.onb_finish)) }

    internal val lambda5: @Composable
    (RowScope.() -> Unit) = { Text(stringResource(R.string.action_continue)) }
}
