/*
 * Two Compose cards for a sponsorship screen, each keeping its own remembered state and sharing
 * none. FoundingDustCard takes a founding member number from its caller or loads it once through
 * SignalMessaging.foundingStatus. It emits nothing until it has a positive number.
 * DollarStablecoinRow is a self-contained expandable card whose Shielded/Unshielded choice only
 * switches which description text is shown.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/** The founding-member cap. */
const val FOUNDING_DUST_MEMBERS = 1000

/**
 * Founding member number for this device. When none is passed in, it is fetched via
 * [SignalMessaging.foundingStatus]; the card stays hidden while there is no positive number.
 */
@Composable
fun FoundingDustCard(
    foundingNumber: Int? = null,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Seeded from the value passed in; this state is re-seeded when the argument changes.
    var number by remember(foundingNumber) { mutableStateOf(foundingNumber) }
    // Keyed on the argument, so it restarts whenever the caller's number changes. When a number is
    // supplied, the body exits at once, so the lookup runs only when the caller passes null.
    LaunchedEffect(foundingNumber) {
        if (foundingNumber != null) return@LaunchedEffect
        // Only the success branch assigns the number. A failed lookup leaves it null, so the card
        // stays hidden rather than showing an error.
        SignalMessaging.foundingStatus(ctx).onSuccess { st ->
            val n = st.optInt("foundingNumber")
            // A zero or negative value is stored as null, so the early return below hides the card
            // instead of showing a meaningless number.
            number = if (n > 0) n else null
        }
    }
    // Returning from the composable emits no UI at all. The card takes no space while the number
    // is null, whether the lookup is still running or has failed.
    val n = number ?: return
    // This guard catches caller-supplied values, which skip the positivity check in the lookup:
    // passing 0 or -5 also hides the card.
    if (n <= 0) return
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.cell_spons_founding_title),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.SemiBold)
            // The cap is passed as a format argument, so the body text and the within/beyond line
            // below always quote the same limit.
            Text(stringResource(R.string.cell_spons_founding_body, FOUNDING_DUST_MEMBERS),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = AppType.bodySmall)
            // Numbers up to the cap read as "within", larger ones as "beyond".
            val foundingLine = if (n <= FOUNDING_DUST_MEMBERS) {
                // For example, n = 1000 takes this branch because the comparison is inclusive,
                // while n = 1001 takes the beyond branch below.
                stringResource(R.string.cell_spons_founding_within, n, FOUNDING_DUST_MEMBERS)
            } else {
                stringResource(R.string.cell_spons_founding_beyond, n, FOUNDING_DUST_MEMBERS)
            }
            Text(foundingLine, color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = AppType.bodySmall, fontWeight = FontWeight.Medium)
            Text(stringResource(R.string.cell_spons_founding_status),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = AppType.bodySmall)
        }
    }
}

/**
 * The dollar stablecoin card. Expanding it shows a Shielded|Unshielded choice with its
 * description, plus a disabled action and a note that it is not available yet.
 */
@Composable
fun DollarStablecoinRow(modifier: Modifier = Modifier) {
    // The card starts collapsed. This state is remembered without a key, so it resets once the
    // card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Shielded is the default choice each time the card is recreated.
    var shielded by remember { mutableStateOf(true) }
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.cell_spons_dollar_title),
                style = MaterialTheme.typography.titleMedium)
            Text("shieldUSD · test network", fontWeight = FontWeight.Medium)
            Text(stringResource(R.string.cell_spons_dollar_body), fontSize = AppType.bodySmall)
            // One button toggles the expanded section, and its label switches between the planned
            // and hide-planned strings.
            OutlinedButton(onClick = { expanded = !expanded }) {
                Text(stringResource(
                    if (expanded) R.string.cell_spons_hide_planned
                    else R.string.cell_spons_planned))
            }
            if (expanded) {
                Text(stringResource(R.string.cell_spons_choose), fontSize = AppType.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Both chips read the same boolean, so exactly one of them is ever selected.
                    // Clicking the chip that is already selected leaves the state unchanged.
                    FilterChip(selected = shielded, onClick = { shielded = true },
                        label = { Text(stringResource(R.string.cell_spons_shielded)) })
                    FilterChip(selected = !shielded, onClick = { shielded = false },
                        label = { Text(stringResource(R.string.cell_spons_unshielded)) })
                }
                // The description follows the current chip choice and recomposes as soon as the
                // choice changes.
                Text(stringResource(
                    if (shielded) R.string.cell_spons_shielded_body
                    else R.string.cell_spons_unshielded_body),
                    fontSize = AppType.bodySmall)
                // The action is shown but disabled; it is not available yet.
                OutlinedButton(onClick = { }, enabled = false, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.cell_spons_send))
                }
                // The not-available note sits under the disabled action and appears only while the
                // section is expanded.
                Text(stringResource(R.string.cell_spons_not_available),
                    fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
