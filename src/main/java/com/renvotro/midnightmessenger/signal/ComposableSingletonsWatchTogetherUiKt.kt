/*
 * Provides the watch-together player's two shared colours and seven fixed content lambdas: icons
 * for closing and for skipping ten seconds forward or back, and text labels for asking for, giving
 * or declining control. Each lambda is stored once in an object property, so every use reuses the
 * same instance across recompositions. Icons and "not now" labels are drawn in WT_TEXT, and
 * control labels in WT_TEAL. All text comes from string resources, so it follows the current
 * locale.
 */
@file:Suppress("ObjectPropertyName")

package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.R

/** The watch-together surface's text and accent colours (light on the dark player). */
internal val WT_TEXT = Color(0xFFF2EEE6)
internal val WT_TEAL = Color(0xFF5FD3C4)

internal object ComposableSingletonsWatchTogetherUiKt {

    // This is a plain composable with no RowScope receiver, unlike the text lambdas. Its
    // contentDescription gives screen readers a label for an icon that has no visible text.
    internal val `lambda$_1762724783`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.call_watch_close_a11y),
            tint = WT_TEXT
        )
    }
    // This shares the teal colour with the give-control label but keeps the default weight.
    internal val `lambda$_2052930957`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.call_watch_ask_control),
            color = WT_TEAL
        )
    }
    internal val `lambda$_807055489`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Forward10,
            contentDescription = stringResource(R.string.call_watch_forward_10),
            tint = WT_TEXT
        )
    }
    internal val `lambda$_399964857`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Replay10,
            contentDescription = stringResource(R.string.call_watch_back_10),
            tint = WT_TEXT
        )
    }
    // This is the only label here set in SemiBold, which sets it apart from the other teal label.
    internal val `lambda$_828564562`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.call_watch_give_control),
            color = WT_TEAL,
            fontWeight = FontWeight.SemiBold
        )
    }
    // This lambda has the same content as the next one but is a separate instance, so comparing
    // the two by reference finds them unequal.
    internal val `lambda$_1203572987`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.call_watch_not_now),
            color = WT_TEXT
        )
    }
    internal val `lambda$_706607557`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.call_watch_not_now),
            color = WT_TEXT
        )
    }
}
