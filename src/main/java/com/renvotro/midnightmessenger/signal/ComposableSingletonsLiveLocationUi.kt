/*
 * Holds reusable composable lambdas as top-level fields, each created once when the file's class
 * initializes, so every call site reads the same instance instead of allocating a new lambda.
 * `@JvmField` exposes each one as a plain static field. Lambdas with a `RowScope` receiver match
 * the content slot of Material3 buttons. The receiver-less ones suit title, icon and option slots.
 * Strings come from `stringResource` while composing, so they follow the current configuration's
 * locale.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

// Shared button labels, titles and icons used by the live location screens.

@JvmField
val stopAllButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loc_stop_all)) }

/**
 * Shows the same string as `stopConfirmButtonLabel` but is a separate field, so the two can change
 * independently.
 */
@JvmField
val stopButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loc_stop)) }

@JvmField
val doneButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_done)) }

@JvmField
val showMapButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loc_map_show)) }

@JvmField
val openMapsButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loc_open_maps)) }

@JvmField
val stopConfirmButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loc_stop)) }

@JvmField
val stopCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }

/**
 * Has no `RowScope` receiver, so it fits a dialog title slot rather than a button body.
 */
@JvmField
val shareDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.loc_share_title)) }

@JvmField
val exactConfirmButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loc_exact_confirm)) }

@JvmField
val exactCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }

@JvmField
val exactDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.loc_exact_title)) }

/**
 * The content description comes from a resource so accessibility services announce it. The
 * auto-mirrored arrow flips in right-to-left layouts.
 */
@JvmField
val backNavigationIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back),
    )
}

/**
 * The icon's description is null because the text beside it already names the action. The 8.dp
 * spacer separates icon and text.
 */
@JvmField
val stopAllButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.StopCircle, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        stringResource(R.string.loc_stop_all),
        fontSize = AppType.bodyLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * These three unit labels take no receiver, so they can be placed outside a row.
 */
@JvmField
val unitsPhoneLabel: @Composable () -> Unit = { Text(stringResource(R.string.loc_units_phone)) }

@JvmField
val unitsUsLabel: @Composable () -> Unit = { Text(stringResource(R.string.loc_units_us)) }

@JvmField
val unitsMetricLabel: @Composable () -> Unit = { Text(stringResource(R.string.loc_units_metric)) }

/**
 * All four cancel labels (here and at the stop, exact and circle dialogs) show `action_cancel`
 * through separate fields.
 */
@JvmField
val stopAllCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }

@JvmField
val stopAllDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.loc_stop_all_title)) }

@JvmField
val editCircleButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loc_circle_edit)) }

@JvmField
val saveButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_save)) }

/**
 * Cancels the circle edit started through `editCircleButtonLabel`'s button.
 */
@JvmField
val circleCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
