package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

import com.renvotro.midnightmessenger.R

// Shared composable contents for the buttons and icons of the chat wrapped screen.
internal object ComposableSingletons {
    /**
     * Held as vals so callers reuse one lambda instance across recompositions; the tint stays
     * white whatever the theme.
     */
    val closeIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Close,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.compose_wrapped_close),
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
    /**
     * The RowScope receiver fits a Button content slot; only this label forces white text.
     */
    val replayButtonLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.compose_replay),
            color = androidx.compose.ui.graphics.Color.White
        )
    }
    /**
     * Uses the button's inherited content color.
     */
    val doneButtonLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.action_done))
    }
    val okButtonLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.action_ok))
    }
}
