/*
 * Collects SMS notification labels as top-level composable lambdas, each reading a localized
 * string resource when composed. Five carry a RowScope receiver for row slots; the title lambda
 * has none.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

val smsNotificationDoneText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.action_done))
}

val smsNotificationRefreshText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.you_refresh))
}

/**
 * This lambda is unscoped, so it can fill a slot that expects a plain composable, such as a title
 * slot.
 */
val smsNotificationSmsTitleText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.you_sms_title))
}

val smsNotificationTurnOffText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.you_sms_turn_off))
}

val smsNotificationSoundAlertsText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.you_sms_sound_alerts))
}

val smsNotificationPhoneSettingsText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.you_sms_phone_settings))
}
