/*
 * Renders the confirmation step of a Cardano token payment: the USDCx amount, the network and
 * recipient, the total ADA cost with its fee and the ADA sent, and a notice about what Koios sees.
 * The parent supplies every value and handles both callbacks, and busy disables both buttons while
 * a send runs.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigInteger

@Composable
fun CardanoSendReviewView(
    recipient: String,
    amount: BigInteger,
    fee: BigInteger,
    recipientAda: BigInteger,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    busy: Boolean = false
) = Column(
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start
) {
    Text("Send ${CardanoAmounts.display(amount)} USDCx", style = MaterialTheme.typography.headlineSmall)
    Text("Cardano mainnet · Public transfer", style = MaterialTheme.typography.labelLarge)
    Text(recipient, style = MaterialTheme.typography.bodySmall)
    // The total comes from the same fee and recipientAda values that the breakdown line below
    // shows, so the headline and its parts use the same inputs.
    val cost = CardanoPaymentCost(fee, recipientAda)
    Text("Total ADA paid: ${CardanoAmounts.display(cost.totalAda)} ADA", style = MaterialTheme.typography.titleMedium)
    Text(
        "Includes ${CardanoAmounts.display(fee)} ADA network fee and ${CardanoAmounts.display(recipientAda)} ADA sent with the tokens.",
        style = MaterialTheme.typography.bodySmall
    )
    Text(
        "Koios receives your signed payment and sees your account addresses and IP address. Only this reviewed payment can be sent. If its fee or selected funds change, review it again.",
        style = MaterialTheme.typography.bodySmall
    )
    // While busy, Send is disabled so onSend cannot fire again for the same payment.
    Button(onClick = onSend, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
        Text(if (busy) "Checking and sending…" else "Send payment")
    }
    TextButton(onClick = onCancel, enabled = !busy) { Text("Cancel") }
}
