/*
 * Asks for one of two confirmations of a Preprod test payment. Both show the same amount,
 * recipient, fee and change lines. finalAuthorization switches the heading, the closing note and
 * the confirm label. The pieces are gathered in CardanoPreprodApprovalContents and laid into
 * AppAlertDialog.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.renvotro.midnightmessenger.ui.AppAlertDialog

/**
 * Confirms a reviewed Preprod test payment: the first confirmation approves it with a fingerprint,
 * the final one ([finalAuthorization]) sends it.
 */
@Composable
internal fun CardanoPreprodApprovalDialog(
    quote: CardanoPreprodQuote,
    finalAuthorization: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Amounts go through CardanoAmounts.display, the same formatter the USDCx quote card uses.
    val contents = CardanoPreprodApprovalContents(
        heading = { Text(if (finalAuthorization) "Send test ADA now?" else "Approve test payment?") },
        details = {
            Text(
                "${CardanoAmounts.display(quote.amount)} test ADA\n" +
                    "To: ${quote.recipient}\n" +
                    "Fee: ${CardanoAmounts.display(quote.fee)} test ADA\n" +
                    "Change back to you: ${CardanoAmounts.display(quote.change)} test ADA\n\n" +
                    if (finalAuthorization) {
                        "Koios receives the signed transaction. Cardano Preprod transfers are public."
                    } else {
                        "Your fingerprint signs this exact payment. Nothing is sent until you tap Send."
                    },
            )
        },
        confirm = { TextButton(onConfirm) { Text(if (finalAuthorization) "Send" else "Approve with fingerprint") } },
        cancel = { TextButton(onDismiss) { Text("Cancel") } },
    )
    // A dismiss request from outside the dialog and a tap on Cancel both call onDismiss.
    // alwaysSecure is passed as true for this payment detail.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = contents.confirm,
        dismissButton = contents.cancel,
        title = contents.heading,
        text = contents.details,
        alwaysSecure = true,
    )
}
