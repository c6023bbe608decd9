package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Contact
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.SealColors

@Composable
private fun UpdateRing(
    label: String,
    contact: Contact?,
    item: StoryItem?,
    state: RingState,
    plus: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onPlus: (() -> Unit)?,
    progress: Float? = null,
    ownHint: Boolean = false,
) {
    // The ring IS the status, recoloured — never a separate badge. Unseen = a
    // sweeping brand gradient ("new updates"); seen = a quiet solid outline;
    // muted = a faint outline on a dimmed tile.
    val ringBrush = when (state) {
        // The gradient starts and ends on Glow, so the sweep has no visible seam where it wraps
        // around.
        RingState.UNSEEN ->
            Brush.sweepGradient(
                listOf(
                    MidnightPalette.Glow,
                    SealColors.Seal,
                    SealColors.GoldTop,
                    MidnightPalette.Glow,
                )
            )
        RingState.SEEN -> SolidColor(MaterialTheme.colorScheme.outline)
        RingState.MUTED -> SolidColor(MaterialTheme.colorScheme.outlineVariant)
        // A transparent brush still draws a 1.5dp border, so a ring with no status keeps the same
        // size as the others.
        RingState.NONE -> SolidColor(Color.Transparent)
    }
    val ringState = when (state) {
        RingState.UNSEEN -> stringResource(R.string.upd_ring_new_update)
        RingState.SEEN -> stringResource(R.string.upd_ring_seen)
        RingState.MUTED -> stringResource(R.string.upd_ring_muted)
        // The empty string leaves the spoken description as the label alone (see the trim below).
        RingState.NONE -> ""
    }
    val fold = ringState
    val newUpdate = stringResource(R.string.upd_new_update)
    // The 0.45 alpha for muted applies to the whole column, including the label, not just the
    // tile.
    Column(
        modifier = Modifier
            .width(70.dp)
            .alpha(if (state == RingState.MUTED) 0.45f else 1f)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
                onClickLabel = if (plus) newUpdate else stringResource(R.string.upd_open_updates),
                onLongClickLabel =
                    if (plus) {
                        // On the "plus" ring, a long press views your own updates when ownHint is
                        // set, and otherwise repeats the new-update action.
                        if (ownHint) {
                            stringResource(R.string.upd_view_yours)
                        } else {
                            newUpdate
                        }
                    } else {
                        // On any other ring, a long press toggles mute for that contact.
                        stringResource(R.string.upd_mute_or_unmute)
                    },
            )
            .semantics(mergeDescriptions = false) {
                // With mergeDescriptions = false the column reads as "label, state". For NONE the
                // state is empty, so "Ana, " is trimmed to "Ana". Any trailing commas or spaces in
                // the label itself are trimmed too.
                contentDescription = "$label, $fold".trimEnd(',', ' ')
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            if (item == null) {
                // No preview: the avatar sits inside a circular status ring.
                Box(
                    modifier = Modifier
                        .size(62.dp)
                        .border(
                            androidx.compose.foundation.BorderStroke(
                                if (state == RingState.UNSEEN) 3.dp else 1.5.dp,
                                ringBrush,
                            ),
                            CircleShape,
                        )
                        .padding(4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 62dp ring minus 4dp padding on each side leaves 54dp, so a 52dp avatar
                    // sits just inside the stroke.
                    when {
                        // The "plus" ring always shows your own avatar, even when a contact is
                        // passed.
                        plus -> SelfAvatar(sizeDp = 52)
                        contact != null -> ContactAvatar(contact, sizeDp = 52)
                        else ->
                            Text(
                                text = "🙂",
                                fontSize = AppType.headlineSmall,
                            )
                    }
                }
            } else {
                // With a preview, the item becomes the tile inside a rounded
                // status ring, and a small avatar chip sits on its corner.
                // Mute dims the whole tile (above).
                Box(
                    modifier = Modifier
                        .size(60.dp, 78.dp)
                        .border(
                            androidx.compose.foundation.BorderStroke(
                                if (state == RingState.UNSEEN) 3.dp else 1.5.dp,
                                ringBrush,
                            ),
                            RoundedCornerShape(16.dp),
                        )
                        .padding(3.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The 60x78 tile minus 3dp padding leaves 54x72. The 13dp clip is 16 - 3, so
                    // the preview's corners follow the ring.
                    UpdatePreview(
                        item,
                        Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(13.dp)),
                        8,
                    )
                }
                // The chip aligns to the outer Box, so it overlaps the tile's lower-left corner.
                // 26dp minus 2dp padding leaves exactly 22dp for the avatar.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    when {
                        plus -> SelfAvatar(sizeDp = 22)
                        contact != null -> ContactAvatar(contact, sizeDp = 22)
                        else ->
                            Text(
                                text = "🙂",
                                fontSize = AppType.labelMedium,
                            )
                    }
                }
            }
            // This is drawn after the ring so it sits on top. matchParentSize keeps it from
            // changing the Box's measured size.
            if (progress != null) {
                // Posting progress drawn over the ring.
                PostingArc(
                    progress,
                    modifier = Modifier.matchParentSize(),
                )
            }
            // The badge appears only when both plus is set and an onPlus handler is given. It sits
            // bottom-right, opposite the chip.
            if (plus && onPlus != null) {
                // Decorative add badge, hidden from accessibility; the ring's
                // click labels already announce the action.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary)
                        .border(
                            androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.surface),
                            CircleShape,
                        )
                        .clearAndSetSemantics { },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "+",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = AppType.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Text(
            label,
            fontSize = AppType.labelMedium,
            fontWeight =
                if (state == RingState.UNSEEN) {
                    FontWeight.SemiBold
                } else {
                    FontWeight.Normal
                },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
