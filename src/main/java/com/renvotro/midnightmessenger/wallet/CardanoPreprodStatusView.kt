/*
 * Compose views for the Cardano Preprod test wallet: a fixed header and two status blocks, one for
 * a discovery result covering receiving and change addresses and one for a single address. Each
 * block shows a check button that calls onCheck, is disabled while busy or not enabled, and
 * renders balance text only once a state is present.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.math.BigDecimal

@Composable
fun CardanoPreprodHeader() {
    Text("Test wallet", style = MaterialTheme.typography.headlineMedium)
    Text("Cardano Preprod · No real money", style = MaterialTheme.typography.labelLarge)
}

@Composable
fun CardanoPreprodDiscoveryStatusView(
    state: CardanoPreprodDiscoveryResult?,
    enabled: Boolean,
    busy: Boolean,
    onCheck: () -> Unit,
) {
    // Disabled while busy so a second check cannot start during one in progress.
    Button(onClick = onCheck, modifier = Modifier.fillMaxWidth(), enabled = enabled && !busy) {
        Text(if (busy) "Checking…" else "Check test ADA")
    }
    if (state != null) {
        Text(
            if (!state.snapshot.coverageComplete) "Balance is unknown. Check again."
            else CardanoAmounts.display(state.snapshot.ada) + " test ADA",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Receiving and change addresses · Latest successful check",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Supported account only · Other accounts and staking rewards are not included",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun CardanoPreprodStatusView(
    state: CardanoPreprodAddressState?,
    enabled: Boolean,
    busy: Boolean,
    onCheck: () -> Unit,
) {
    Button(onClick = onCheck, modifier = Modifier.fillMaxWidth(), enabled = enabled && !busy) {
        Text(if (busy) "Checking…" else "Check test ADA")
    }
    if (state != null) {
        Text(
            if (state.testAda == null) "This address is not indexed yet. Balance is unknown."
            else BigDecimal(state.testAda).movePointLeft(6).stripTrailingZeros().toPlainString() + " test ADA",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "First receiving address only · Latest successful check",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
