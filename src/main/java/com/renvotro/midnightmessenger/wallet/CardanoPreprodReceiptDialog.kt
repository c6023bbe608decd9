/*
 * Shows a read-only receipt for a recorded Preprod payment. CardanoPreprodReceiptDialog wraps
 * CardanoPreprodReceiptDetails in an alert dialog, and both dismissal and the Close button call
 * onClose. The details show amount, stage label, fee, recipient and transaction ID in a scrolling
 * column. They end with a note chosen from the payment stage.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import java.math.BigInteger

/** Receipt dialog for a Preprod payment record. */
@Composable
internal fun CardanoPreprodReceiptDialog(record: CardanoPreprodPaymentRecord, onClose: () -> Unit) {
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) {
                Text("Close")
            }
        },
        title = { Text("Cardano Preprod payment") },
        text = { CardanoPreprodReceiptDetails(record) },
        alwaysSecure = true,
    )
}

@Composable
fun CardanoPreprodReceiptDetails(record: CardanoPreprodPaymentRecord) {
    // Height is capped at 360 dp and the column scrolls, so long recipient addresses and hashes
    // stay reachable inside the dialog.
    Column(
        modifier =
            Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Amount and fee are stored as strings, and BigInteger throws NumberFormatException if
        // either is not a valid decimal integer.
        Text(
            text = "${CardanoAmounts.display(BigInteger(record.amount))} test ADA",
            style = MaterialTheme.typography.titleLarge,
        )
        Text(CardanoPreprodReceiptPresentation.label(record.stage))
        Text("Cardano Preprod · Test funds only")
        Text("Reviewed fee: ${CardanoAmounts.display(BigInteger(record.fee))} test ADA")
        Text("Recipient")
        Text(record.recipient)
        Text("Transaction ID")
        Text(record.hash)
        Text(
            when (record.stage) {
                PaymentStage.ACCEPTED -> "The provider accepted this transaction. No network confirmation is recorded yet."
                // Shows the confirmation count stored on the record. Nothing here refreshes it.
                PaymentStage.OBSERVED -> "Last checked: ${record.confirmations} confirmations reported by the test-network provider."
                PaymentStage.UNCERTAIN, PaymentStage.SUBMITTING -> "The outcome needs checking. Do not send again to retry this payment."
                else -> "This payment was not submitted."
            },
        )
    }
}
