/*
 * Renders the read-receipts switch and its hint, with each change launched as
 * SignalMessaging.setReadReceipts in the composition's scope; the current value comes from the
 * caller as on.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

import kotlinx.coroutines.launch

/** The toggle for sending read receipts. */
@Composable
private fun ReadReceiptsToggle(on: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.read_receipts_title),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
        )
        // Controlled by on: the switch moves only when the caller recomposes with the new stored
        // value.
        Switch(
            checked = on,
            onCheckedChange = { scope.launch { SignalMessaging.setReadReceipts(context, it) } },
        )
    }
    // Emitted beside the Row rather than inside it, so where the hint sits relative to the switch
    // row depends on the caller's layout.
    Text(
        stringResource(R.string.read_receipts_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}
