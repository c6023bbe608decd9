/*
 * Renders a read-only Cardano balance card from one address snapshot, with an optional discovery
 * result that only changes the wording of the details section. Amounts appear only when the
 * snapshot reports indexed addresses. The fixed stablecoin catalog entries are listed by name, and
 * every other asset key is counted in the toggle label and listed raw when expanded. A single
 * local toggle, reset for each new snapshot, controls both detail blocks.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.DateFormat
import java.util.Date

@Composable
fun CardanoAccountScanView(
    result: CardanoAddressSnapshot,
    discovery: CardanoDiscoveryResult? = null
) {
    // Keyed on result, so passing a different snapshot recreates the state and collapses the
    // details again.
    var showDetails by remember(result) { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Cardano account check", style = MaterialTheme.typography.titleMedium)
            Text(
                "Koios · ${result.requestedAddresses} addresses checked",
                style = MaterialTheme.typography.labelLarge
            )
            // With zero indexed addresses no amount is shown at all, so an empty result is never
            // presented as a zero balance.
            if (result.indexedAddresses > 0) {
                Text("Observed at indexed addresses", style = MaterialTheme.typography.labelLarge)
                Text("${CardanoAmounts.display(result.ada)} ADA")
                CardanoAssetCatalog.stablecoins.forEach { asset ->
                    val amount = CardanoAssetCatalog.observed(result, asset)
                    Text(
                        "${asset.symbol} · " +
                            (amount?.let(CardanoAmounts::display) ?: "Coverage incomplete")
                    )
                }
            } else {
                Text("No indexed records returned. Balance unavailable.")
            }
            // Checked separately from the indexed branch, so a partial scan with some balances
            // still carries this warning.
            if (!result.coverageComplete) {
                Text(
                    "Unreported addresses are unknown, not assumed empty.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                "Read-only snapshot · Funding and sending unavailable",
                style = MaterialTheme.typography.bodySmall
            )
            // Date(long) reads checkedAt as epoch milliseconds, and the short time instance in the
            // default locale shows only the time of day.
            val checkedAt = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(result.checkedAt))
            Text("Checked $checkedAt", style = MaterialTheme.typography.bodySmall)
            // Keeps every asset whose unit matches no catalog stablecoin; these are counted in the
            // button label and listed when details are open.
            val otherAssets = result.assets.filterKeys { key ->
                CardanoAssetCatalog.stablecoins.none { it.unit == key }
            }
            TextButton(onClick = { showDetails = !showDetails }) {
                // The string concatenation binds only to the else branch, so a collapsed card with
                // three extra assets reads "Scan details · 3 other assets", while an expanded one
                // reads just "Hide scan details".
                Text(
                    if (showDetails) "Hide scan details"
                    else "Scan details" +
                        if (otherAssets.isNotEmpty()) " · ${otherAssets.size} other assets" else ""
                )
            }
            if (showDetails) {
                Text(
                    "Account 0 · 24 English words · No extra passphrase",
                    style = MaterialTheme.typography.bodySmall
                )
                // Without a discovery result the text falls back to the fixed 20 receiving and 20
                // change key range.
                Text(
                    discovery?.let {
                        "Account 0 · ${it.receivingKeys} receiving and ${it.changeKeys} change keys " +
                            "checked, in base and enterprise forms. Stopped after 20 consecutive " +
                            "keys with no history on each branch."
                    } ?: "Account 0 · First 20 receiving and 20 change keys, using base and " +
                        "enterprise addresses.",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "${result.indexedAddresses} indexed addresses · " +
                        "${result.historyEmptyAddresses} addresses with separately checked empty " +
                        "history. Other accounts, addresses beyond this range, rewards and pending " +
                        "transactions are not included. This multi-request scan is not an atomic " +
                        "block snapshot or funding confirmation.",
                    style = MaterialTheme.typography.bodySmall
                )
                // This note appears only when a discovery result was passed in.
                if (discovery != null) {
                    Text(
                        "Payment fee reviews perform fresh discovery and recheck current inputs. " +
                            "This displayed scan cannot authorize a payment.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (showDetails) {
                // The first 56 characters of each unit are shown as the policy and the rest as the
                // asset name. A unit of exactly 56 characters shows "(empty name)". The amount is
                // printed as-is, without the display formatting used for ADA.
                otherAssets.forEach { (unit, amount) ->
                    Text(
                        "Policy ${unit.take(56)}\nAsset ${unit.drop(56).ifEmpty { "(empty name)" }}\n$amount raw units",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
