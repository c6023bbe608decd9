/*
 * Draws a horizontal divider whose thickness and opacity follow the high-contrast setting read
 * from LocalAppearancePreferences.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MessageDivider(modifier: Modifier = Modifier) {
    val highContrast = LocalAppearancePreferences.current.highContrast
    // High contrast gives a 1dp line at 28% of onSurface. Otherwise it is 0.5dp at 9%.
    HorizontalDivider(modifier = modifier, thickness = if (highContrast) 1.dp else .5.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (highContrast) .28f else .09f))
}
