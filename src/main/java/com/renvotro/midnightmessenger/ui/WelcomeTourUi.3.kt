package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

// Tappable ring that opens the what's-new tour; highlighted while the tour is unseen.
@Composable
fun WhatsNewRing(
    /** When non-null, overrides whether the ring is shown as new, ignoring the stored seen version. */
    previewNew: Boolean? = null,
    onOpen: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the tour is loaded once per composition, not on every recomposition.
    val tour = remember { WhatsNew.load(context) }
    // Runs once when the ring enters composition, and the collected seenVersion then recomposes
    // it.
    LaunchedEffect(Unit) { WhatsNewStore.load(context) }
    val seenVersion by WhatsNewStore.seenVersion.collectAsState()
    // With no stored seen version yet, the tour's own version is passed, so isNew compares the
    // tour with itself.
    val isNew = previewNew ?: WelcomeTourPolicy.isNew(tour.version, seenVersion ?: tour.version)
    val ringBrush = if (isNew)
        // The sweep starts and ends on goldTop so no seam shows where it wraps.
        Brush.sweepGradient(listOf(SealColors.goldTop, MidnightPalette.glow, SealColors.seal, SealColors.goldTop))
    else
        SolidColor(MaterialTheme.colorScheme.outline)
    val openLabel = stringResource(R.string.wn_open_label)
    val desc = stringResource(if (isNew) R.string.wn_ring_description_new else R.string.wn_ring_description, tour.ringTitle)
    Column(
        Modifier.width(70.dp).clickable(onClickLabel = openLabel, onClick = onOpen).semantics { contentDescription = desc },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // 62dp minus 4dp padding on each side leaves 54dp, the size passed to
            // TourShieldAvatar.
            Box(
                Modifier.size(62.dp).border(BorderStroke(if (isNew) 3.dp else 1.5.dp, ringBrush), CircleShape).padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                TourShieldAvatar(54)
            }
            // No description, because the Column's semantics already describes the whole ring.
            Icon(
                Icons.Default.AutoAwesome, contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd)
                    .size(20.dp)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .padding(2.dp),
                // The paper scheme gets a darker fixed tint instead of SealColors.gold.
                tint = if (CherAmi.isPaper()) Color(0xFF2F6A65) else SealColors.gold,
            )
        }
        // One ellipsized line keeps long titles inside the 70dp column.
        Text(
            tour.ringTitle, fontSize = AppType.labelMedium,
            fontWeight = if (isNew) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
