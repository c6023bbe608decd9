/*
 * Holds fixed composable lambdas with hard-coded English labels, created once at top level so
 * callers can reuse one instance instead of building a new lambda on each composition.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared title and button contents for the SMS setup dialog.

internal val doneButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Done") }

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so these labels can
 * be passed directly as button content.
 */
internal val refreshButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Refresh") }

/**
 * Unlike the button labels, this one has no RowScope receiver, so it fits a plain composable title
 * slot.
 */
internal val setupTitleContent: @Composable () -> Unit = { Text(text = "Set up messaging") }

internal val setupMobileLineButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Set up mobile line") }

internal val notificationsButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Notifications") }

internal val appPermissionsButtonContent: @Composable RowScope.() -> Unit = { Text(text = "App permissions in phone settings") }

internal val simSettingsButtonContent: @Composable RowScope.() -> Unit = { Text(text = "SIM & mobile settings") }

internal val smsHealthButtonContent: @Composable RowScope.() -> Unit = { Text(text = "SMS Health & phone checks") }

internal val picturesWifiCallingButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Pictures & Wi-Fi calling") }
