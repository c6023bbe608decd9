/*
 * Draws a full-width card with a wallet balance headline, one centered action tile with a QR icon,
 * and a footer note. Every figure and label is a literal, and the function takes no parameters and
 * keeps no state, so it renders the same on each recomposition. A padded Column with 10dp gaps
 * stacks the three parts.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun EverydayWalletAssets() {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(MidnightSpacing.M), verticalArrangement = Arrangement.spacedBy(10.dp)) {

            // Amount hero
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Text("Wallet assets", style = MaterialTheme.typography.labelLarge, color = MidnightColors.Muted)
                // A dollar sign before a digit does not start a Kotlin string template, so this
                // prints literally. A letter after it would start interpolation. The dollar and
                // TRX figures are separate literals, so changing one does not update the other.
                Text("$9,584", style = MaterialTheme.typography.headlineLarge)
                Text("≈ 77.30 TRX", style = MaterialTheme.typography.bodyMedium, color = MidnightColors.Muted)
            }

            // The row is centered and holds one 90dp-wide column, so the tile sits in the middle.
            // Added tiles would line up beside it.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                // Tron Link
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(90.dp)) {
                    Surface(shape = RoundedCornerShape(20.dp), color = MidnightColors.SurfaceQuiet, modifier = Modifier.size(46.dp)) {
                        Box(contentAlignment = Alignment.Center) {
                            // A null content description leaves the icon unannounced by
                            // accessibility services, which rely on the label text below it.
                            Icon(MidnightIcons.Qr, null, tint = MidnightColors.Accent, modifier = Modifier.size(18.dp))
                        }
                    }
                    Text("Tron Link", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp))
                }
            }

            // fillMaxWidth lets TextAlign.Center center the text across the card. Without it, the
            // Text would wrap its content and sit at the start edge of the parent Column.
            Text(
                "local testnet · sends blocked, never money",
                style = MaterialTheme.typography.labelSmall,
                color = MidnightColors.Muted,
                modifier = Modifier.fillMaxWidth(),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
        }
    }
}
