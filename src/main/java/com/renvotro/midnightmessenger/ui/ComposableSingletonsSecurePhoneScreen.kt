/*
 * Holds fixed pieces of composable UI content as lambdas with no parameters: string-resource
 * labels, icons, a progress bar and a hint item. Each val is built once, when the object is first
 * used, so every use shares the same lambda instance. The receiver type shows where each one fits:
 * RowScope lambdas lay out their children in a row, LazyItemScope lambdas act as lazy list item
 * bodies, and plain lambdas fill ordinary slots. Each reads its strings, theme colors and
 * typography only when it is composed, so it follows the locale and theme in effect at that point.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.RingWhenClosedHint

/** Shared composable lambdas used by the secure phone screen. */
object ComposableSingletonsSecurePhoneScreenKt {

    /**
     * Takes the theme's error color, so the label's color changes with the active color scheme.
     */
    internal val `lambda$1719853029`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.call_recents_clear),
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Has no color argument, so the text uses whatever content color its surrounding row supplies.
     */
    internal val `lambda$_1926521497`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$1351697324`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_history_clear_all_title))
    }

    internal val `lambda$_471489939`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_history_footer))
    }

    /**
     * Same icon and description as lambda$553131089, but it is a separate instance. Changing one
     * does not change the other.
     */
    internal val `lambda$_1330329762`: @Composable () -> Unit = {
        Icon(Icons.Default.Contacts, contentDescription = stringResource(R.string.call_contacts))
    }

    internal val `lambda$_1644770091`: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.call_phone_setup_services))
    }

    internal val `lambda$1800975040`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_find_username_note))
    }

    /**
     * A null contentDescription gives this icon no spoken label for accessibility services.
     */
    internal val `lambda$1323011841`: @Composable () -> Unit = {
        Icon(Icons.Default.PersonSearch, contentDescription = null)
    }

    /**
     * Adds no layout of its own and composes RingWhenClosedHint as one lazy list item.
     */
    internal val `lambda$_1494811050`: @Composable LazyItemScope.() -> Unit = {
        RingWhenClosedHint()
    }

    internal val `lambda$127524822`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.call_recents_options))
    }

    internal val `lambda$822902355`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_history_clear_all))
    }

    /**
     * Same content as lambda$_2055092524, but it is a separate instance.
     */
    internal val `lambda$_556594738`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_history_auto))
    }

    /**
     * No progress value is passed, so the bar is indeterminate. fillMaxWidth comes before padding,
     * so the 16dp inset sits inside the full width: on a 360dp row the bar is 328dp wide.
     */
    internal val `lambda$822324302`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(16.dp))
    }

    /**
     * Shares CherAmi.colors.muted with the next two list items. Only the text, padding and
     * typography style differ.
     */
    internal val `lambda$_281367561`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.call_recents_off),
            modifier = Modifier.padding(16.dp),
            color = CherAmi.colors.muted,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Uses less vertical padding (8dp) than the other muted items, which use 16dp on all sides.
     */
    internal val `lambda$_947570793`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.call_swipe_hint),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = CherAmi.colors.muted,
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val `lambda$_13515760`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.call_footer),
            modifier = Modifier.padding(16.dp),
            color = CherAmi.colors.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Uses the auto-mirrored arrow, so the icon flips in right-to-left layouts.
     */
    internal val `lambda$_390164888`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
    }

    internal val `lambda$553131089`: @Composable () -> Unit = {
        Icon(Icons.Default.Contacts, contentDescription = stringResource(R.string.call_contacts))
    }

    internal val `lambda$_1370565579`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_enter_number))
    }

    /**
     * The description names the action, not the icon, so the spoken label says what a tap does.
     */
    internal val `lambda$1198906107`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.call_clear_number))
    }

    internal val `lambda$1386931832`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_add_to_contacts))
    }

    internal val `lambda$_2041420127`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Message, contentDescription = stringResource(R.string.call_message_number))
    }

    /**
     * The RowScope receiver places the icon, a 10dp gap and the label from left to right. The icon
     * has a null description, so only the label text is read out.
     */
    internal val `lambda$_1211001530`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.action_call))
    }

    /**
     * Same shape as the other RowScope labels: a single Text with default styling.
     */
    internal val `lambda$239438795`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    internal val `lambda$_1215010972`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_services_title))
    }

    internal val `lambda$_1336794640`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_services_setup_calls))
    }

    internal val `lambda$_152281390`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_services_sms_button))
    }

    internal val `lambda$109024729`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_services_rcs))
    }

    internal val `lambda$_699055557`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_close))
    }

    /**
     * Same content as lambda$_556594738, kept as its own instance.
     */
    internal val `lambda$_2055092524`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_history_auto))
    }

    /**
     * Drawn in the scheme's inversePrimary color instead of the default content color.
     */
    internal val `lambda$1835407937`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.call_history_undo),
            color = MaterialTheme.colorScheme.inversePrimary
        )
    }
}
