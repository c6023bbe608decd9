/*
 * Renders a wallet's DUST status card from one view object that DustOperationsPolicy.resolve
 * builds out of a snapshot, a reveal flag and a caller-supplied instant. The header shows a title,
 * an availability label and a detail line. Capacity figures and a progress bar appear only when
 * the view carries both available DUST and capacity. Below the header come a static NIGHT, DUST
 * and PROOFS diagram and fixed notes. Private helpers lay out metric rows and diagram boxes, and
 * format decimals with "Unavailable" standing in for null.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.wallet.DustOperationsAvailability
import com.renvotro.midnightmessenger.wallet.DustOperationsPolicy
import com.renvotro.midnightmessenger.wallet.MidnightWalletSnapshot
import java.math.BigDecimal
import java.time.Instant

/**
 * Shows the DUST status of the wallet, a short NIGHT -> DUST -> PROOFS diagram
 * and notes on what consumes DUST. Missing quantities are rendered as "Unavailable".
 */
@Composable
fun DustOperationsCard(
    snapshot: MidnightWalletSnapshot,
    balancesRevealed: Boolean,
    now: Instant
) {
    // Every dynamic value on the card comes from this one view; the card reads no clock of its
    // own, so the time used for the status always comes from the caller's now.
    val view = DustOperationsPolicy.resolve(snapshot, balancesRevealed, now)
    val c = MaterialTheme.colorScheme

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Status header: title, availability label, detail and capacity figures
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = midnightShape(18.dp),
            color = c.surfaceVariant.copy(alpha = 0.45f)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The shield is decorative (null contentDescription), so accessibility
                    // services skip it and read the title that follows.
                    Icon(imageVector = Icons.Default.Shield, contentDescription = null, tint = c.primary)
                    // weight(1f) lets the title take the remaining width, which pushes the
                    // availability label to the row's end edge.
                    Text(
                        text = view.title,
                        modifier = Modifier
                            .padding(start = 9.dp)
                            .weight(1f),
                        fontWeight = FontWeight.SemiBold
                    )
                    // Because this when is used as an expression, it must cover every
                    // DustOperationsAvailability entry; adding an entry to that enum stops this
                    // file compiling until a label is added here.
                    Text(
                        text = when (view.availability) {
                            DustOperationsAvailability.LIVE -> "CURRENT"
                            DustOperationsAvailability.UNLOCK_TO_VIEW -> "HIDDEN"
                            DustOperationsAvailability.REFRESH_REQUIRED -> "REFRESH"
                            DustOperationsAvailability.INVALID -> "UNAVAILABLE"
                            DustOperationsAvailability.CONNECT_WALLET -> "NOT CONNECTED"
                        },
                        color = c.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Text(
                    text = view.detail,
                    color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Both values must be non-null for the figures block to appear; otherwise the
                // header shows only the title, label and detail. The other figures inside are not
                // checked here, so a null regeneration or registered amount still shows as
                // "Unavailable".
                if (view.availableDust != null && view.dustCapacity != null) {
                    Spacer(Modifier.height(3.dp))
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "DUST available",
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            "${display(view.availableDust)} / ${display(view.dustCapacity)}",
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // The progress lambda is remembered with view as its key, so a new lambda is
                    // built only when the view changes. capacityFraction is passed as-is, with no
                    // clamping in this code.
                    LinearProgressIndicator(
                        progress = remember<() -> Float>(view) { { view.capacityFraction } },
                        modifier = Modifier.fillMaxWidth()
                    )
                    DustMetric("Daily regeneration", "${display(view.dailyRegeneration)} DUST")
                    // The wording of the time-until-full figure, including how a null
                    // minutesUntilFull is shown, is decided entirely by the policy's label
                    // function.
                    DustMetric("Expected full capacity", DustOperationsPolicy.timeUntilFullLabel(view.minutesUntilFull))
                    DustMetric("Registered NIGHT", display(view.registeredNight))
                }
            }
        }

        Text(
            "How DUST capacity works",
            style = MaterialTheme.typography.labelMedium
        )
        // FlowRow moves steps and arrows onto a new centred line when the width runs out, so on
        // narrow screens an arrow can end a line.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            DustFlowStep("NIGHT", "Registered")
            // The arrows have a null contentDescription, so screen readers announce only the three
            // step boxes.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                modifier = Modifier.padding(horizontal = 5.dp),
                contentDescription = null,
                tint = c.onSurfaceVariant
            )
            DustFlowStep("DUST", "Regenerates")
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                modifier = Modifier.padding(horizontal = 5.dp),
                contentDescription = null,
                tint = c.onSurfaceVariant
            )
            DustFlowStep("PROOFS", "Consume DUST")
        }

        // Note that messages and calls do not consume DUST
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = midnightShape(14.dp),
            color = c.primary.copy(alpha = 0.10f)
        ) {
            Row(modifier = Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.Bolt, contentDescription = null, tint = c.primary)
                Text(
                    text = "Messages and calls do not consume DUST. Selective on-chain proofs can.",
                    modifier = Modifier.padding(start = 9.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Text(
            "Proof pricing appears only from a fresh live network quote. CarrierMSG never guesses the required NIGHT or DUST.",
            color = c.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Stacks a muted label above its value, each spanning the full width, for the figures in the
 * capacity block.
 */
@Composable
private fun DustMetric(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = value,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The background is applied before padding, so the tinted rounded box includes the 8.dp inset
 * around the two texts rather than hugging them.
 */
@Composable
private fun DustFlowStep(title: String, subtitle: String) {
    Column(
        modifier = Modifier
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                midnightShape(12.dp)
            )
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            title,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            subtitle,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Trailing zeros are removed and the value is printed without exponent notation, so 12.500 gives
 * "12.5" and 1000.00 gives "1000" instead of "1E+3". A null value gives "Unavailable".
 */
private fun display(value: BigDecimal?): String =
    value?.stripTrailingZeros()?.toPlainString() ?: "Unavailable"
