/*
 * Shows the latest funnies strip as a story-style ring tile and opens it in a full-screen viewer.
 * FunniesRing reads the strip, its bitmap, the seen marker and the arrival time from FunniesStore,
 * and asks FunniesPolicy whether to show the tile and whether the strip still counts as new.
 * Tapping the tile records the strip as seen and opens FunniesViewer with the loaded strip and
 * bitmap. The viewer supports pinch zoom, shows caption and source lines, and sends links out
 * through openLink.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R

/**
 * Sender name shown under the ring and in the viewer header, next to the official tag.
 */
private const val OFFICIAL_NAME = "CarrierMSG"

/** Story-ring tile for the latest funnies strip. Renders nothing until a strip and its image are loaded
 *  and the policy says it is visible; the ring is a gradient while the strip is new, a plain outline after. */
@Composable
fun FunniesRing() {
    val context = LocalContext.current
    // Keyed on Unit, so the refresh runs once each time the tile enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { FunniesStore.refresh(context) }
    val strip by FunniesStore.strip.collectAsState()
    val bitmap by FunniesStore.image.collectAsState()
    val seen by FunniesStore.seen.collectAsState()
    val arrivedAt by FunniesStore.arrivedAt.collectAsState()
    // These returns come before the remember below, so while any of them applies the viewer's open
    // flag is not kept. If the strip or image is cleared, or the policy hides the tile, an open
    // viewer closes and the flag restarts as false.
    val current = strip ?: return
    val image = bitmap ?: return
    // The current time is read only when the tile recomposes, so a strip that ages out stays on
    // screen until something else triggers a recomposition.
    if (!FunniesPolicy.visible(arrivedAt, System.currentTimeMillis())) return
    var showViewer by remember { mutableStateOf(false) }
    // One freshness flag drives the ring brush, the border width (3 dp versus 1.5 dp), the label
    // weight and which accessibility string is used.
    val fresh = FunniesPolicy.isNew(current.number, seen)
    val ring = if (fresh) {
        Brush.sweepGradient(listOf(MidnightPalette.glow, SealColors.seal, SealColors.goldTop, MidnightPalette.glow))
    } else {
        SolidColor(MaterialTheme.colorScheme.outline)
    }
    val a11y = stringResource(
        if (fresh) R.string.funnies_ring_description_new else R.string.funnies_ring_description,
        current.title,
    )
    // Marking the strip seen changes the seen flow, so the tile recomposes with the plain outline
    // while the viewer is still open.
    Column(
        modifier = Modifier
            .width(70.dp)
            .clickable(onClickLabel = stringResource(R.string.funnies_open)) {
                showViewer = true
                FunniesStore.markSeen(context, current.number)
            }
            .semantics { contentDescription = a11y },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // The 62 dp ring minus 4 dp of padding on each side leaves 62 − 8 = 54 dp, the size
            // given to the avatar inside.
            Box(
                modifier = Modifier
                    .size(62.dp)
                    .border(if (fresh) 3.dp else 1.5.dp, ring, CircleShape)
                    .padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                TourShieldAvatar(sizeDp = 54)
            }
            // Aligned to the bottom-end corner of the TopStart box, so the newspaper badge
            // overlaps the ring like a story badge.
            Icon(
                imageVector = Icons.Default.Newspaper,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(20.dp)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .padding(2.dp),
                tint = funniesAccent(),
            )
        }
        Text(
            text = OFFICIAL_NAME,
            fontSize = AppType.labelMedium,
            fontWeight = if (fresh) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        OfficialTag()
    }
    // The viewer gets the strip and bitmap captured in this composition, and closing it only
    // clears the local flag.
    if (showViewer) FunniesViewer(current, image) { showViewer = false }
}

/** Accent for the funnies surfaces: a fixed tone on the paper palette, the muted on-surface variant otherwise. */
@Composable
internal fun funniesAccent(): Color = if (CherAmi.isPaper) Color(0xFF2F6A65) else MaterialTheme.colorScheme.onSurfaceVariant

@Composable
private fun OfficialTag() {
    // RoundedCornerShape(50) means 50 percent corners, so the border is a capsule around the
    // label.
    val accent = funniesAccent()
    Text(
        text = stringResource(R.string.funnies_official),
        modifier = Modifier
            .border(1.dp, accent, RoundedCornerShape(50))
            .padding(horizontal = 6.dp),
        color = accent,
        fontSize = AppType.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Full-screen strip viewer with pinch zoom. */
@Composable
fun FunniesViewer(strip: FunniesStrip, bitmap: Bitmap, onClose: () -> Unit) {
    val context = LocalContext.current
    // Turning off the platform default width lets the dialog surface fill the screen rather than
    // the usual dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = appSecurePolicy(),
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The padding comes after verticalScroll, so it scrolls with the content rather than
            // staying fixed at the edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    TourShieldAvatar(sizeDp = 40)
                    // The weighted column takes the width left over, which pushes the close button
                    // to the row's end.
                    Column(Modifier.weight(1f)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(OFFICIAL_NAME, fontWeight = FontWeight.SemiBold)
                            OfficialTag()
                        }
                        Text(
                            text = stringResource(R.string.funnies_title).uppercase(),
                            color = funniesAccent(),
                            fontSize = AppType.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(strip.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    }
                    IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.action_close))
                    }
                }
                // This zoom state is remembered inside the dialog content, so each opening of the
                // viewer starts at scale 1 with no offset.
                var scale by remember { mutableFloatStateOf(1f) }
                var offset by remember { mutableStateOf(Offset.Zero) }
                val transform = rememberTransformableState { zoom, pan, _ ->
                    scale = (scale * zoom).coerceIn(1f, 5f)
                    // Once the scale drops back to 1, the accumulated pan is dropped and the image
                    // recenters. Above 1, pan adds up with no bound.
                    offset = if (scale == 1f) Offset.Zero else offset + pan
                }
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = strip.alt,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(strip.aspect)
                        .clip(RoundedCornerShape(8.dp))
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        }
                        .transformable(transform),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    text = stringResource(R.string.funnies_caption, strip.series, strip.number, strip.label),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.bodySmall,
                )
                // The extra story line appears only when the strip has one.
                strip.trueStory?.let {
                    Text(stringResource(R.string.funnies_true_story, it), fontSize = AppType.bodySmall)
                }
                // Both fields must be non-null for the button to show. The check also smart-casts
                // them, so they can be passed on without null handling.
                if (strip.sourceName != null && strip.sourceUrl != null) {
                    TextButton(
                        onClick = { openLink(context, strip.sourceUrl) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text(stringResource(R.string.funnies_source, strip.sourceName))
                    }
                }
                // Opens a fixed archive address, whichever strip is being viewed.
                OutlinedButton(
                    onClick = { openLink(context, "https://messenger.example/funnies/archive") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    border = BorderStroke(1.5.dp, funniesAccent()),
                ) { Text(stringResource(R.string.funnies_see_all)) }
            }
        }
    }
}

private fun openLink(context: Context, url: String) {
    // NEW_TASK lets the view intent start from a non-activity context. runCatching swallows any
    // failure, such as no app able to handle the link, so the tap then does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
