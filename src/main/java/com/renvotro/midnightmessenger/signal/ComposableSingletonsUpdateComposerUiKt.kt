/*
 * Keeps fixed Compose content slots (icons, placeholder texts and button labels) as values of one
 * singleton object, so each lambda is built once when the object initialises and the same instance
 * can be passed into slot parameters on every call. Slots typed with a RowScope receiver match the
 * content parameter of Material3 Button and TextButton, while the plain ones fit icon and
 * placeholder slots.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

/**
 * Composable lambdas used by [UpdateComposerUi].
 *
 * None of them capture any state; each one only reads string resources and fixed colours.
 */
internal object ComposableSingletonsUpdateComposerUiKt {
    // ── Close icon and search placeholder ──

    internal val `lambda$-1039122359`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.upd_close_draft_kept),
            tint = Color.White
        )
    }

    /**
     * The 0.6f alpha makes this placeholder dimmer than the full-white icons and labels, so it
     * reads as a hint and not as entered text.
     */
    internal val `lambda$-1520012338`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.upd_search_contacts),
            color = Color.White.copy(alpha = 0.6f)
        )
    }

    // ── Button and TextButton content lambdas ──

    internal val `lambda$1017576242`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_done))
    }

    /**
     * No colour is given here, so Text falls back to LocalContentColor, which the enclosing
     * Material3 button sets; the label follows that button's colour scheme.
     */
    internal val `lambda$-1584483276`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.upd_choose_from_gallery))
    }

    /**
     * The explicit white overrides whatever content colour the surrounding button passes down, so
     * this label stays white on any button style.
     */
    internal val `lambda$1228029048`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.upd_allow_camera),
            color = Color.White
        )
    }

    /**
     * Uses the same fixed white as the camera-permission label, ignoring the button's own content
     * colour.
     */
    internal val `lambda$141678271`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.upd_back_to_picks),
            color = Color.White
        )
    }

    // ── Icon lambdas ──

    internal val `lambda$-785544213`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PhotoLibrary,
            contentDescription = stringResource(R.string.upd_choose_from_gallery),
            tint = Color.White
        )
    }

    /**
     * The string resource as contentDescription gives accessibility services a spoken name for
     * this icon-only control.
     */
    internal val `lambda$1598098384`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Cameraswitch,
            contentDescription = stringResource(R.string.upd_switch_camera),
            tint = Color.White
        )
    }

    // ── "Edit" button contents ──

    internal val `lambda$-192968017`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(R.string.action_edit))
    }

    // ── Caption-prompt placeholder lambda ──

    internal val `lambda$657963894`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.upd_add_caption),
            color = Color.White.copy(alpha = 0.6f)
        )
    }
}
