package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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

// Avatar ring that opens the welcome tour; drawn highlighted when the tour counts as new
// (or when previewNew forces it).
@Composable
fun TourRing(previewNew: Boolean? = null, onOpen: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the tour from being reloaded on every recomposition.
    val tour = remember { WelcomeTour.load(context) }
    // Runs once when the ring enters composition. The seenVersion flow then drives recomposition
    // when the store finishes loading.
    LaunchedEffect(Unit) { WelcomeTourStore.load(context) }
    val seenVersion by WelcomeTourStore.seenVersion.collectAsState()
    // A non-null previewNew overrides the stored state. Until the store has loaded, seenVersion is
    // null and is replaced by tour.version, so the ring is judged as if the current tour had
    // already been seen.
    val isNew = previewNew ?: (
        WelcomeTourPolicy.ring(tour.version, seenVersion ?: tour.version) ==
            WelcomeTourPolicy.Ring.NEW
        )
    val border = if (isNew) {
        // The colour list starts and ends with glow, so the sweep has no visible seam where it
        // wraps.
        Brush.sweepGradient(
            listOf(
                MidnightPalette.glow,
                SealColors.seal,
                SealColors.goldTop,
                MidnightPalette.glow,
            ),
        )
    } else {
        SolidColor(MaterialTheme.colorScheme.outline)
    }
    val label = androidx.compose.ui.res.stringResource(R.string.tour_open_label)
    val description = androidx.compose.ui.res.stringResource(
        if (isNew) R.string.tour_ring_description_new else R.string.tour_ring_description,
        tour.ringTitle,
    )

    Column(
        modifier = Modifier.width(70.dp).clickable(onClickLabel = label, onClick = onOpen)
            .semantics { contentDescription = description },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // 62dp minus 4dp padding on each side leaves 54dp, the size passed to
            // TourShieldAvatar.
            Box(
                modifier = Modifier.size(62.dp).border(BorderStroke(if (isNew) 3.dp else 1.5.dp, border), CircleShape).padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                TourShieldAvatar(54)
            }

            // Declared after the ring so it draws on top. The surface-coloured circle separates
            // the badge from the border.
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Verified,
                contentDescription = tourAuthorLabel(tour),
                modifier = Modifier.align(Alignment.BottomEnd).size(20.dp).background(MaterialTheme.colorScheme.surface, CircleShape).padding(1.dp),
                // Teal badge on the paper theme, gold otherwise.
                tint = if (CherAmi.isPaper()) Color(0xFF2F6A65) else SealColors.gold,
            )
        }

        // One line with an ellipsis keeps long titles inside the 70dp column.
        Text(
            tour.ringTitle,
            fontSize = AppType.labelMedium,
            fontWeight = if (isNew) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
