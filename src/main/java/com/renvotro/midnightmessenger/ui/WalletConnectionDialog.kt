/*
 * Shows an alert dialog saying no wallet connection is set up and pointing to Settings; Done and
 * dismissal both call onClose.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun WalletConnectionDialog(onClose: () -> Unit) {
    // alwaysSecure is fixed to true here rather than left to callers.
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("Done") } },
        title = { Text("No wallet connection") },
        text = {
            Text("Add a wallet connection in Settings to enable manual Monero send and receive.")
        },
        alwaysSecure = true
    )
}
