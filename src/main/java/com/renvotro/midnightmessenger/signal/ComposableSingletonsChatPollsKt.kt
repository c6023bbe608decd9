/*
 * Provides fixed composable content, each lambda rendering one Text from a string resource, so the
 * text follows the device locale. Because they are vals on an object, each is built once and every
 * read returns the same instance. Lambdas with a RowScope receiver fit row slots such as Material3
 * button content; the others fit slots that take a plain composable.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

// Shared composable lambdas used by the poll dialogs and bubbles.
object ComposableSingletonsChatPollsKt {
    internal val `lambda$2003258111`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
        )
    }
    internal val `lambda$-252574090`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_close),
        )
    }
    /**
     * Has no receiver, so it fits plain composable slots such as a dialog title.
     */
    internal val `lambda$1937979802`: @Composable () -> Unit = {
        Text(
            stringResource(
                R.string.compose_poll_new
            ),
        )
    }
    internal val `lambda$-1566124631`: @Composable () -> Unit = {
        Text(
            stringResource(
                R.string.compose_poll_question
            ),
        )
    }
    internal val `lambda$-1091839061`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(
                R.string.compose_poll_add_answer
            ),
        )
    }
    /**
     * Sets only the font size, taken from AppType.labelMedium.
     */
    internal val `lambda$1942358119`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(
                R.string.compose_poll_who
            ),
            fontSize = AppType.labelMedium,
        )
    }
    /**
     * The only block here with its own padding, 6dp across and 2dp vertically, and a semi-bold
     * weight.
     */
    internal val `lambda$641248672`: @Composable () -> Unit = {
        Text(
            stringResource(
                R.string.compose_poll_closed
            ),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            fontSize = AppType.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
