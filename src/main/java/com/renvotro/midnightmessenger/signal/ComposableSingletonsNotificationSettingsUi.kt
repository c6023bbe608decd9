/*
 * Holds the notification-settings screen's fixed text labels as composable lambdas, each built
 * once when the file loads and then reused wherever a slot needs that label. Each lambda shows one
 * string resource in a Text, so the wording follows the device locale and is read again on each
 * composition.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Most labels take a RowScope receiver so they can fill a row-scoped content slot, such as a
 * button's. The labels a slot takes are plain composable lambdas: a composableLambdaInstance
 * made from a composable lambda wraps it twice, and the outer one can't call the inner as a row slot.
 */
internal val allowNotificationsButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.you_allow_notifications),
    )
}

internal val openBatterySettingsButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.you_open_battery_settings),
    )
}

internal val useThisButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.you_use_this),
    )
}

internal val useDefaultButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.you_use_default),
    )
}

/**
 * Cancel and Done take their strings from the shared action resources rather than the
 * screen-specific ones.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_cancel),
    )
}

internal val playAgainButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.you_play_again),
    )
}

internal val sendTestAlertButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.you_send_test_alert),
    )
}

internal val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_done),
    )
}

/**
 * This label takes no scope argument, unlike the others, so it can only fill a slot whose content
 * has no receiver.
 */
internal val instantAlertsText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.you_instant_alerts),
    )
}

internal val seePushAppsButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.you_see_push_apps),
    )
}

/**
 * Like the other labels, this one builds no state and depends only on its string resource.
 */
internal val turnOffInstantButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.you_turn_off_instant),
    )
}
