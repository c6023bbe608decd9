/*
 * Holds fixed composable lambdas for the text draft review dialog: a title and two row-scoped
 * button labels. Their strings are written inline rather than taken from resources.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the text draft review dialog.
internal object ComposableSingletonsTextDraftReviewDialog {
    internal val `lambda$502839294`: @Composable () -> kotlin.Unit = {
        Text(text = "Review text draft")
    }

    /**
     * One label names both actions.
     */
    internal val `lambda$367391352`: @Composable RowScope.() -> kotlin.Unit = {
        Text(
            text = "Save now / Retry"
        )
    }

    internal val `lambda$627727395`: @Composable RowScope.() -> kotlin.Unit = {
        Text(text = "Keep draft")
    }
}
