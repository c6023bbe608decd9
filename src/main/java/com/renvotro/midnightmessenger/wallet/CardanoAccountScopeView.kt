/*
 * Shows a fixed information card describing the Cardano account's scope. It takes no parameters
 * and holds no state, so it renders identical text on every composition.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CardanoAccountScopeView() {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Cardano account scope", style = MaterialTheme.typography.titleMedium)
            // This one body-text block carries the whole scope statement as a single concatenated
            // string.
            Text(
                "Global Shared Keys are not imported. This wallet creates and verifies a separate " +
                    "Cardano account with fresh key derivation. This verification never displays the " +
                    "account secret and never rotates Shared Keys.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
