/*
 * Renders a card where the user enters a Cardano Preprod recipient and a test-ADA amount, asks for
 * a fee review, and sees the returned quote. The recipient and amount text belong to the caller:
 * every edit, whether typed or picked from contacts, goes out through onRecipient or onAmount. The
 * fields change only when the caller passes the new values back in. A non-blank recipient is
 * trimmed and checked with TestWalletAddresses, which leads to either a recipient summary or the
 * check's error message. The quote section is drawn only while quote is non-null.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * While busy is true, the picker, both fields and the button are disabled and the button label
 * reads "Checking…".
 */
@Composable
fun CardanoPreprodPaymentView(
    recipient: String,
    amount: String,
    busy: Boolean,
    quote: CardanoPreprodQuote?,
    onRecipient: (String) -> Unit,
    onAmount: (String) -> Unit,
    onReview: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Plan a test payment",
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "Test ADA only · Nothing will be sent",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Network: Cardano Preprod",
                style = MaterialTheme.typography.bodySmall
            )
            var picked by remember { mutableStateOf<Pair<String, String?>?>(null) }
            WalletRecipientPicker(
                chain = "cardano",
                network = "preprod",
                enabled = !busy,
                onPicked = { p ->
                    picked = p.address to p.who
                    onRecipient(p.address)
                }
            )
            OutlinedTextField(
                value = recipient,
                onValueChange = onRecipient,
                label = { Text("Recipient") },
                enabled = !busy,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            // Surrounding whitespace is dropped before checking, so " addr " is validated and
            // summarized as "addr". The field itself keeps the raw text. A whitespace-only entry
            // skips the check and shows nothing.
            val trimmed = recipient.trim()
            if (trimmed.isNotEmpty()) {
                val check = TestWalletAddresses.check(
                    "cardano",
                    "preprod",
                    trimmed
                )
                if (check == TestWalletAddresses.Result.OK) {
                    // Show the picked contact's name only while the field still
                    // holds the address that was picked.
                    val saved = picked?.takeIf { it.first == trimmed }?.second
                    RecipientSummary(
                        "cardano",
                        "preprod",
                        trimmed,
                        saved
                    )
                } else {
                    Text(
                        check.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            OutlinedTextField(
                value = amount,
                onValueChange = onAmount,
                label = { Text("Amount in test ADA") },
                enabled = !busy,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            // The button is enabled only when not busy and both fields contain non-whitespace
            // text. Neither the address check result nor the amount's format is part of this
            // condition.
            OutlinedButton(
                onClick = onReview,
                enabled = !busy && recipient.isNotBlank() && amount.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (busy) "Checking…" else "Review test fee")
            }
            quote?.let { q ->
                HorizontalDivider()
                Text(
                    CardanoAmounts.display(q.amount) + " test ADA",
                    style = MaterialTheme.typography.titleLarge
                )
                Text("Network fee: " + CardanoAmounts.display(q.fee) + " test ADA")
                // The total is worked out here as an exact BigInteger sum of the quote's amount
                // and fee. For example, 2000000 and 170000 give 2170000 before
                // CardanoAmounts.display formats it.
                val total = q.amount.add(q.fee)
                Text(
                    "Total: " + CardanoAmounts.display(total) + " test ADA",
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Unsigned review · Sending remains unavailable",
                    style = MaterialTheme.typography.bodySmall
                )
                // This note appears only when the quote reports at least one asset besides ADA.
                if (q.assetCount > 0) {
                    Text(
                        "Other tokens stay in this test wallet.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
