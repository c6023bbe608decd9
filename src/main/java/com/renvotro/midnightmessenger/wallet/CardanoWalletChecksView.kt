/*
 * Renders a card of three wallet checks, each a row whose status line is chosen from one boolean
 * and whose button calls the matching callback. The caller owns every flag and the busy state, so
 * this view keeps nothing of its own and only reflects what it is given. The single busy flag goes
 * to every row, so all three buttons are disabled or enabled together.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CardanoWalletChecksView(
    backup: Boolean,
    signing: Boolean,
    account: Boolean,
    busy: Boolean,
    onBackup: () -> Unit,
    onSigning: () -> Unit,
    onAccount: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Confirm your local wallet", style = MaterialTheme.typography.titleMedium)
            // Each flag only picks between two fixed status strings, so backup = true shows
            // "Matches this wallet" and false shows "Not checked this session". The account row
            // uses its own wording for false.
            CheckRow("Backup", if (backup) "Matches this wallet" else "Not checked this session", busy, "Check backup", onBackup)
            CheckRow("Phone signing", if (signing) "Local check passed" else "Not checked this session", busy, "Check signing", onSigning)
            CheckRow("Account window", if (account) "Provider coverage checked" else "Needs a fresh check", busy, "Check account", onAccount)
            Text("Checks clear when you lock or leave. They do not confirm funds or activate payments.", style = MaterialTheme.typography.bodySmall)
            HorizontalDivider()
            Text("Live testing is not enabled yet", style = MaterialTheme.typography.labelLarge)
            Text("Receiving, live Send and custody review are still being completed. Midnight NIGHT/DUST needs its own wallet integration.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Stacks the title, status and button vertically. The row holds no state, and its action label is
 * passed in separately from its title.
 */
@Composable
private fun CheckRow(title: String, status: String, busy: Boolean, action: String, onClick: () -> Unit) {
    Column {
        Text(title, style = MaterialTheme.typography.labelLarge)
        Text(status, style = MaterialTheme.typography.bodySmall)
        // Zero content padding removes the button's default inset so its label sits flush with the
        // title and status text above it.
        TextButton(onClick = onClick, enabled = !busy, contentPadding = PaddingValues(0.dp)) { Text(action) }
    }
}
