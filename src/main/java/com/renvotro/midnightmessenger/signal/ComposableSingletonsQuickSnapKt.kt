/*
 * Holds fixed composable content for reuse: a white close icon, white retake and add-text labels,
 * and a send label. Each lambda is created once and kept as a field, so the same instance can be
 * reused across recompositions. The RowScope lambdas fit Row-based slots such as button content,
 * and each label is read from string resources when composed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.renvotro.midnightmessenger.R

object ComposableSingletonsQuickSnapKt {

    internal val `lambda$_2074698167`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.action_close),
            tint = Color.White,
        )
    }

    internal val `lambda$335294539`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.snap_retake),
            color = Color.White,
        )
    }

    /**
     * Centred and held to at most two lines, so a longer translation wraps once and then is cut
     * off.
     */
    internal val `lambda$136116994`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.snap_add_text),
            color = Color.White,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }

    /**
     * No colour is set here, so the label uses the surrounding content colour rather than the
     * white of the labels above.
     */
    internal val `lambda$_306440759`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_send))
    }
}
