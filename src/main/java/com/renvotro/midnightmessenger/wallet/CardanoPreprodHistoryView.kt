/*
 * Renders a card that lists recent test payment records. Each row shows the amount in test ADA, a
 * stage label and a shortened recipient. It can also show Details and Check buttons that pass the
 * row's record back to the caller. While busy is true, both buttons stay visible but disabled.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import java.math.BigInteger

@Composable
fun CardanoPreprodHistoryView(
    records: List<CardanoPreprodPaymentRecord>,
    busy: Boolean,
    onDetails: ((CardanoPreprodPaymentRecord) -> Unit)? = null,
    onCheck: (CardanoPreprodPaymentRecord) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Recent test payments", style = MaterialTheme.typography.titleMedium)
            // An empty list shows a placeholder line under the title instead of rows.
            if (records.isEmpty()) {
                Text("No test payments yet.")
            }
            // A divider comes before every row, including the first, so it also separates the
            // title from the list.
            records.forEach { record ->
                HorizontalDivider()
                // The amount is stored as a decimal string and parsed here, so a non-numeric value
                // throws NumberFormatException during composition.
                Text(
                    "${CardanoAmounts.display(BigInteger(record.amount))} test ADA",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(CardanoPreprodReceiptPresentation.label(record.stage))
                // Shortened recipient: first 14 and last 8 characters.
                Text(
                    "To ${record.recipient.take(14)}…${record.recipient.takeLast(8)}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Without a details callback, the button is left out entirely rather than shown
                // disabled.
                if (onDetails != null) {
                    TextButton(
                        onClick = { onDetails(record) },
                        enabled = !busy,
                    ) { Text("Details") }
                }
                // Only stages that the presentation helper accepts get a Check button.
                if (CardanoPreprodReceiptPresentation.canCheck(record.stage)) {
                    TextButton(
                        onClick = { onCheck(record) },
                        enabled = !busy,
                    ) { Text("Check") }
                }
            }
        }
    }
}
