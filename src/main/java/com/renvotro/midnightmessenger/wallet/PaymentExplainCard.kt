/*
 * Shows a button that, when tapped, expands into a card explaining an outgoing payment in plain
 * language, with summary lines, warnings and a label. The composable builds a PaymentExplainer
 * input from the amount, destination and names. It also pulls past outgoing amounts from the
 * activity list and checks, via PaidAddressMemory, whether this address was paid before. It caches
 * the result with remember, so the explanation is rebuilt only when the payment details change.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ai.PaymentExplainer
import java.math.BigInteger
import org.json.JSONArray

/** "Explain this payment in plain words" card. Shows the plain-words summary lines, any warning flags and the explanation label.
 * The amount is given in base units (6 decimals of tNIGHT), compared against the prior outgoing amounts from [activity]. */
@Composable
fun PaymentExplainCard(
    amountBaseUnits: BigInteger,
    toAddress: String,
    recipientName: String?,
    chatRequestedAddress: String?,
    activity: JSONArray?,
) {
    // The context is needed only for the PaidAddressMemory.paidBefore lookup inside the
    // explanation block.
    val ctx = LocalContext.current
    // Collapsed until the user asks for an explanation; resets when the payment changes.
    var explainRequested by remember(amountBaseUnits, toAddress) { mutableStateOf(false) }
    // Returning early means the explanation block below never runs, so PaymentExplainer does no
    // work until the user taps.
    if (!explainRequested) {
        TextButton(onClick = { explainRequested = true }) { Text("Explain this payment in plain words") }
        return
    }
    // The amount is in base units with decimals = 6, so 1500000 base units reads as 1.5 tNIGHT. A
    // new amount or address also resets explainRequested, so the card collapses before this
    // recomputes.
    val explanation = remember(amountBaseUnits, toAddress, recipientName, chatRequestedAddress) {
        PaymentExplainer.explain(
            PaymentExplainer.Input(
                amountBaseUnits = amountBaseUnits,
                decimals = 6,
                asset = "tNIGHT",
                toAddress = toAddress,
                recipientName = recipientName,
                chatRequestedAddress = chatRequestedAddress,
                feeNote = "paid in DUST (test), which builds up from your test tokens. The exact fee is set by the network when it's sent.",
                pastOutgoing = PaidAddressMemory.outgoingAmounts(activity),
                paidBefore = PaidAddressMemory.paidBefore(ctx, toAddress),
            )
        )
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("This payment, in plain words", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            for (line in explanation.summary) {
                Text(line, style = MaterialTheme.typography.bodySmall)
            }
            // With no flags, a reassurance line appears, so the warnings area is never left blank.
            if (explanation.flags.isEmpty()) {
                Text(
                    "No warnings from the simple checks.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                for (flag in explanation.flags) {
                    // Each flag gets a warning-sign prefix and the error colour, so it stands out
                    // from the summary lines.
                    Text("⚠ ${flag.text}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
            // The explanation's label always comes last, in a small muted style.
            Text(
                explanation.label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
