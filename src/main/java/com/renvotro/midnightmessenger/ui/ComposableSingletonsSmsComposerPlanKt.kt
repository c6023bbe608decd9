/*
 * Provides three hard-coded English labels as top-level composable lambdas, one unscoped and two
 * row-scoped; they bypass string resources, so they stay unlocalized.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val smsComposerAutomaticText: @Composable (() -> Unit) = {
    Text("Automatic")
}

val smsComposerSendTextButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Send text")
}

val smsComposerKeepEditingButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Keep editing")
}
