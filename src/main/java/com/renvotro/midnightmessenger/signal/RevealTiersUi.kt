package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Audience

/** String resource naming the reveal tier of the given audience. */
fun tierNameRes(level: Audience): Int = when (level) {
    // As an expression over the enum, this when must be exhaustive, so adding an Audience value
    // will not compile until it gets a tier name here. EVERYONE maps to the discovery tier and
    // CONTACTS to the connected tier.
    Audience.EVERYONE -> R.string.prof_tier_discovery
    Audience.MUTUAL   -> R.string.prof_tier_mutual
    Audience.CONTACTS -> R.string.prof_tier_connected
    Audience.ONLY_ME  -> R.string.prof_tier_only_you
}

/** Inline panel explaining the reveal tiers. */
@Composable
fun RevealTiersExplainer(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.secondaryContainer
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                stringResource(R.string.prof_tiers_title),
                fontWeight = FontWeight.SemiBold,
                fontSize = com.renvotro.midnightmessenger.ui.AppType.titleSmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
            Spacer(Modifier.height(8.dp))
            // Titles reuse the resources that tierNameRes returns, so the names here match its
            // tier names. Lines run from the widest audience down to only the user.
            TierLine("🌐", stringResource(R.string.prof_tier_discovery), stringResource(R.string.prof_tier_discovery_desc))
            TierLine("🤝", stringResource(R.string.prof_tier_mutual), stringResource(R.string.prof_tier_mutual_desc))
            TierLine("💬", stringResource(R.string.prof_tier_connected), stringResource(R.string.prof_tier_connected_desc))
            TierLine("🔒", stringResource(R.string.prof_tier_only_you), stringResource(R.string.prof_tier_only_you_desc))
        }
    }
}

/**
 * The text uses onSecondaryContainer colours, so this row reads correctly only on a
 * secondaryContainer background like the explainer's Surface.
 */
@Composable
private fun TierLine(icon: String, title: String, body: String) {
    Row {
        Text(icon, fontSize = com.renvotro.midnightmessenger.ui.AppType.titleMedium, modifier = Modifier.padding(end = 10.dp))
        Column {
            Text(title, fontWeight = FontWeight.Medium, fontSize = com.renvotro.midnightmessenger.ui.AppType.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer)
            Text(body, fontSize = com.renvotro.midnightmessenger.ui.AppType.labelMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}
