/*
 * Shows one CardanoPaymentQuote as a card: the USDCx amount and recipient, the total ADA the
 * payment costs, how that total splits into fee and ADA sent with the tokens, the change, what the
 * check covered and when it ran. Every value is read straight from the quote at composition. The
 * total is the only derived figure, and the optional save callback is the only input.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * A checked USDCx payment quote: amount, recipient, the ADA it costs and what the check covered.
 * The save button shows only when [onSaveReview] is given.
 */
@Composable
fun CardanoPaymentQuoteView(
    quote: CardanoPaymentQuote,
    onSaveReview: (() -> Unit)?,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Payment review", style = MaterialTheme.typography.titleMedium)
            Text("${CardanoAmounts.display(quote.amount)} USDCx", style = MaterialTheme.typography.headlineSmall)
            Text("To: ${quote.recipient}", style = MaterialTheme.typography.bodySmall)
            // The total comes from a CardanoPaymentCost built from only the fee and the ADA sent
            // with the tokens. The change is not passed in, so it never enters the total shown
            // above the breakdown.
            val cost = CardanoPaymentCost(quote.fee, quote.recipientAda)
            Text("Total ADA paid: ${CardanoAmounts.display(cost.totalAda)} ADA", style = MaterialTheme.typography.bodyMedium)
            Text(
                "Includes ${CardanoAmounts.display(quote.fee)} ADA network fee and " +
                    "${CardanoAmounts.display(quote.recipientAda)} ADA sent with the tokens. " +
                    "Change back to you: ${CardanoAmounts.display(quote.changeAda)} ADA.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Shows three counts from the quote: the addresses checked, how many of the available
            // outputs the payment spends, and how many signatures it needs.
            Text(
                "Checked ${quote.addressCount} addresses · uses ${quote.selectedInputCount} of " +
                    "${quote.inputCount} outputs · ${quote.witnessCount} signature(s)",
                style = MaterialTheme.typography.bodySmall,
            )
            // Only a positive count shows this line; zero hides it.
            if (quote.otherAssetCount > 0) {
                Text("Other assets in the checked outputs: ${quote.otherAssetCount}", style = MaterialTheme.typography.bodySmall)
            }
            // checkedAt is taken as epoch milliseconds by Date(Long) and printed in the device's
            // short time format.
            Text(
                "Checked ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(quote.checkedAt))}. " +
                    "A review stays current for two minutes; fees and funds are checked again before signing.",
                style = MaterialTheme.typography.bodySmall,
            )
            // A null callback leaves the button out altogether; a given one becomes its onClick
            // unchanged.
            onSaveReview?.let { save ->
                OutlinedButton(save, Modifier.fillMaxWidth()) { Text("Save payment review") }
            }
        }
    }
}
