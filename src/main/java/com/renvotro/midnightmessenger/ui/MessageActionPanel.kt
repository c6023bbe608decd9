/*
 * Lays out a message's actions as a column that scrolls once its content passes 440dp. The column
 * holds an optional body preview, a status line, an optional privacy note and the caller's primary
 * content. Two toggle buttons then show the secondary and details slots below. The toggle state is
 * remembered locally, so the caller cannot see or set it.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

@Composable
fun MessageActionPanel(body: String, status: String, privacy: String, primary: @Composable () -> Unit, secondary: @Composable () -> Unit, details: @Composable () -> Unit) {
    // The two flags are independent and both start closed. Either, both or neither panel can be
    // open.
    var expanded by remember { mutableStateOf(false) }; var showDetails by remember { mutableStateOf(false) }
    // The height cap works together with verticalScroll: opening secondary or details makes the
    // panel scroll past 440dp rather than grow.
    Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // A blank body is skipped. A long body is cut to three lines ending in an ellipsis.
        if (body.isNotBlank()) Text(body, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Text(status, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (privacy.isNotBlank()) Text(privacy, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        primary()
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { expanded = !expanded }) { Text(stringResource(if (expanded) R.string.main_less else R.string.action_more)) }
            TextButton(onClick = { showDetails = !showDetails }) { Text(stringResource(if (showDetails) R.string.main_hide_details else R.string.main_details)) }
        }
        // When both are open, secondary renders above details.
        if (expanded) secondary(); if (showDetails) details()
    }
}
