/*
 * Holds the fixed text content for the community profile card. Each property is a composable
 * lambda that shows one string resource in a `Text`, created once when the object loads and
 * reused, so callers pass the same lambda instead of building a new one on every call. Lambdas
 * with a `RowScope` receiver fit row-scoped slots such as Material3 button content. Those without
 * a receiver fit plain slots. Nothing here holds state.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

// Shared, state-free text contents (button labels, titles, dialog texts) of the community profile card.
object ComposableSingletonsCommunityProfileCardKt {
    /**
     * The `RowScope` receiver limits where this can go: it compiles only in a slot typed
     * `RowScope.() -> Unit`, not in a plain `() -> Unit` slot.
     */
    internal val `lambda$1578096902`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_retry))
    }

    internal val `lambda$1826214377`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_edit_profile))
    }

    internal val `lambda$_1673287776`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_card_matching_preferences))
    }

    internal val `lambda$304975494`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_card_preview_on_phone))
    }

    internal val `lambda$557923598`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_card_verification_privacy))
    }

    internal val `lambda$842757326`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_card_review_changes))
    }

    internal val `lambda$1037612914`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_close))
    }

    /**
     * This has no receiver, so it fits slots that take a plain composable lambda, unlike the
     * row-scoped labels above.
     */
    internal val `lambda$581585079`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_card_title))
    }

    internal val `lambda$_989942458`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_profile))
    }

    internal val `lambda$_140662019`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_card_matching))
    }

    internal val `lambda$12513232`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.label_preview))
    }

    internal val `lambda$_1029644189`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_card_profile_name))
    }

    internal val `lambda$797165274`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_card_introduction))
    }

    /**
     * `stringResource` looks up the text during composition, so the label follows the current
     * locale even though this lambda is created only once.
     */
    internal val `lambda$_1944337661`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_card_discard_changes))
    }

    internal val `lambda$565226373`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_card_keep_editing))
    }

    internal val `lambda$_721322678`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_card_discard_title))
    }

    internal val `lambda$533459339`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_card_discard_text))
    }

    internal val `lambda$_658955664`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_back))
    }

    internal val `lambda$1774156745`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_card_preview_title))
    }

    internal val `lambda$1201668681`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.comm_card_back_to_editing))
    }

    /**
     * Adding a label means adding one more property of the same shape; choose the receiver type to
     * match the slot it will fill.
     */
    internal val `lambda$3774692`: @Composable () -> Unit = {
        Text(stringResource(R.string.comm_card_review_title))
    }
}
