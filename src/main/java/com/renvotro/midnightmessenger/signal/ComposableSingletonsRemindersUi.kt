/*
 * Holds fixed, state-free composable blocks for the reminders UI: text labels read from string
 * resources, minus and plus glyphs, a title and an alarm icon. Each block is a val on a singleton
 * object, so it is created once and every reference reuses the same lambda instance.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

// Shared, state-free composable lambdas used by the reminders UI.
object ComposableSingletonsRemindersUiKt {
    /**
     * The RowScope receiver means this block can only be invoked from a Row-scoped content slot.
     */
    internal val `lambda$-843522451`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.you_set_reminder))
    }

    /**
     * fillMaxWidth lets this longer label take the full width the row offers.
     */
    internal val `lambda$-1477823368`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.you_pick_a_time_more), modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$-1998962746`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.you_allow_exact))
    }

    /**
     * The escape is the Unicode minus sign, used instead of a hyphen to pair with the plus below.
     */
    internal val `lambda$450255404`: @Composable RowScope.() -> Unit = {
        Text(text = "\u2212")
    }

    internal val `lambda$-212897259`: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }

    /**
     * Same minus and plus content as above, held as separate instances.
     */
    internal val `lambda$948239061`: @Composable RowScope.() -> Unit = {
        Text(text = "\u2212")
    }

    internal val `lambda$-686310274`: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }

    internal val `lambda$1173405215`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.action_open))
    }

    internal val `lambda$1908722929`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.you_mark_done))
    }

    internal val `lambda$-536081508`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.action_close))
    }

    /**
     * Without a receiver, this fits any plain composable slot.
     */
    internal val `lambda$1568751541`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.you_reminders_title))
    }

    /**
     * A null contentDescription leaves the icon unlabelled for accessibility services, and the
     * tint follows the theme's onSurface colour.
     */
    internal val `lambda$1246601604`: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Alarm,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
