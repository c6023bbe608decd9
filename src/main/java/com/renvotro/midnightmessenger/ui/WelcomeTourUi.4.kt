package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

// Shows the what's-new tour whenever the launcher holds a request; a new request
// serial starts a fresh viewer.
@Composable
fun WhatsNewHost() {
    val pendingRequest by WhatsNewLauncher.request.collectAsState()
    // A null request means no tour is wanted, so nothing is drawn.
    val request = pendingRequest ?: return
    val context = LocalContext.current

    // The tour is loaded once and reused while a request stays pending, not on every
    // recomposition.
    val tour = remember { WhatsNew.load(context) }

    // Keying on the serial discards the old viewer's state whenever a new request arrives, so
    // every open starts the tour from the beginning instead of resuming.
    key(request.serial) {
        // onClosed passes this exact request, so the launcher can tell which request ended.
        WelcomeTourViewer(
            tour = tour,
            preview = request.preview,
            autoStart = true,
            onSeen = { version -> WhatsNewStore.markSeen(context, version) },
            onClosed = { WhatsNewLauncher.closed(request) }
        )
    }
}

// Stand-alone avatar: the brand logo at the given size, clipped to a circle.
@Composable
fun TourShieldAvatar(sizeDp: Int) {
    BrandLogo(Modifier.size(sizeDp.dp), CircleShape)
}

@Composable
fun TourStripOnly() {
    Column(Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.upd_updates_title),
            Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Remembrance ring first, and only on days it shows; the what's-new ring always follows.
            if (RemembranceLauncher.showsToday()) {
                RemembranceRing(
                    onClick = remember { { RemembranceLauncher.open() } }
                )
            }
            // Remembering the lambda hands the ring the same instance on every recomposition.
            WhatsNewRing(onClick = remember { { WhatsNewLauncher.open() } })
        }
    }
}
