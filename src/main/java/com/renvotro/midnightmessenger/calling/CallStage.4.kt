/*
 * Renders the status chip of a call screen: a colored dot, a label and, in some states, quality
 * bars, each with accessibility semantics. CallChipRow maps the chip's tone to a color and decides
 * from the chip state whether quality is shown. It builds one modifier chain that adds a click
 * target and a merged description only while a quality level is visible. EncryptedDot replaces the
 * plain dot for an encrypted connected call and carries its own spoken label.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CallQuality
import com.renvotro.midnightmessenger.ui.AppType

private val CALL_MUTED = Color(0xFFB9B5AE)

private val CALL_GREEN = Color(0xFF2FBF71)

@Composable
private fun EncryptedDot() {
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics lambda below.
    val encryptedLabel = stringResource(R.string.label_end_to_end_encrypted)
    Box(
        Modifier
            .size(8.dp)
            .background(CALL_GREEN, CircleShape)
            .semantics { contentDescription = encryptedLabel },
    )
}

/** Status row of a call chip: a tone dot, the label and, while connected or reconnecting, the quality bars. */
@Composable
private fun CallChipRow(
    chip: CallChip,
    label: String,
    encrypted: Boolean = false,
    /** Shown only while connected or [CallChip.RECONNECTING]. */
    quality: CallQuality.Level? = null,
    /** Called when the chip is tapped while [quality] is shown. Null means display-only. */
    onTap: (() -> Unit)? = null,
) {
    // A quality level passed with any other chip state becomes null here. The bars, the merged
    // description and the click target are then all dropped, even if onTap is set.
    val shownQuality = quality.takeIf {
        chip == CallChip.CONNECTED || chip == CallChip.RECONNECTING
    }
    val qualityDescription = shownQuality?.let { qualityA11y(it) }
    // Only used in the clickable branch below.
    val tapHint = stringResource(R.string.call_quality_a11y_hint)
    // With a quality level showing, the chip is read as one merged node ("label, quality");
    // when it is also tappable it becomes a 48dp button labelled with the tap hint.
    val qualityModifier = when {
        // Both are required, so a tap handler alone never makes a chip tappable unless a quality
        // level is visible.
        onTap != null && shownQuality != null ->
            Modifier
                .heightIn(min = 48.dp)
                .clickable(
                    onClickLabel = tapHint,
                    role = Role.Button,
                    onClick = onTap,
                )
        else -> Modifier
    }.let { base ->
        if (qualityDescription != null) {
            // Merging folds the dot, text and bars into one node, so the reader speaks the
            // combined string instead of each child separately.
            base.semantics(mergeDescendants = true) {
                contentDescription = "$label, $qualityDescription"
            }
        } else {
            base
        }
    }
    // Exhaustive over the four tones; a new tone needs its own color branch here.
    val tone = when (chip.tone) {
        CallChip.Tone.GREY -> CALL_MUTED
        CallChip.Tone.GREEN -> CALL_GREEN
        CallChip.Tone.AMBER -> Color(0xFFE0A33A)
        CallChip.Tone.WAX -> Color(0xFFF0A79D)
    }
    // The quality modifier comes after the 32dp minimum, so a tappable chip grows to at least 48dp
    // high.
    Row(
        Modifier
            .heightIn(min = 32.dp)
            .then(qualityModifier)
            // Status changes of the chip are announced politely.
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The encrypted dot is always green, whatever the tone. In other cases the dot takes the
        // tone color and has no description.
        if (chip == CallChip.CONNECTED && encrypted) {
            EncryptedDot()
        } else {
            Box(Modifier.size(8.dp).background(tone, CircleShape))
        }
        Spacer(Modifier.width(8.dp))
        // The label shares the dot's tone color; only connected labels use a monospace font.
        Text(
            text = label,
            color = tone,
            fontSize = AppType.titleMedium,
            fontWeight = FontWeight.SemiBold,
            fontFamily = if (chip == CallChip.CONNECTED) FontFamily.Monospace else null,
        )
        // Tested on the same shownQuality as the modifier, so the bars appear exactly when the
        // merged description does.
        if (shownQuality != null) {
            Spacer(Modifier.width(10.dp))
            CallQualityBars(shownQuality)
        }
    }
}
