package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.model.ChannelSecurity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Maps persisted facts to the transport label shown for a message.
 *
 *  - A [ChannelSecurity]: PRIVATE_E2EE is Shield, CARRIER_SMS is SMS, and the
 *    carrier MMS kinds are MMS. RCS_PENDING has no label.
 *  - A carrier message is MMS when it has MMS content or its id carries an
 *    MMS prefix; otherwise it is SMS.
 */
object TransportLabels {

    /**
     * Written without an else, so adding a ChannelSecurity value stops compilation until it is
     * mapped here.
     */
    fun forChannel(security: ChannelSecurity): TransportLabel? = when (security) {
        ChannelSecurity.PRIVATE_E2EE -> TransportLabel.SHIELD
        ChannelSecurity.CARRIER_SMS -> TransportLabel.SMS
        ChannelSecurity.CARRIER_MMS,
        ChannelSecurity.CARRIER_GROUP_MMS,
            -> TransportLabel.MMS
        // null means no transport label is shown.
        ChannelSecurity.RCS_PENDING -> null
    }

    fun forCarrierMessage(messageId: String, hasMms: Boolean): TransportLabel = when {
        // hasMms wins on its own. The prefix match is case-sensitive, and any other id, including
        // an empty one, falls to SMS.
        hasMms || messageId.startsWith("carrier-mms:")
            || messageId.startsWith("received-mms:")
            || messageId.startsWith("local-mms:") -> TransportLabel.MMS
        else -> TransportLabel.SMS
    }
}

/**
 * Chip showing which transport a message took.
 */
@Composable
fun TransportChip(
    label: TransportLabel,
    modifier: Modifier = Modifier,
    // onPrimaryContainer on a filled bubble, onSurfaceVariant elsewhere.
    onFilled: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // Encrypted transports use the secure ink tint unless drawn on a filled bubble.
    val tint = when {
        // onFilled is checked first, so an encrypted chip on a filled bubble takes
        // onPrimaryContainer rather than the secure tint, and gets no wash.
        onFilled -> colors.onPrimaryContainer
        label.encrypted -> CherAmi.secureInk
        else -> colors.onSurfaceVariant
    }
    // Resolved here because stringResource is composable and the semantics block is not.
    val description = stringResource(label.descriptionRes)
    // Encrypted transports off a filled bubble get a faint wash of the tint.
    val container =
        if (label.encrypted && !onFilled) tint.copy(alpha = 0.10f) else Color.Transparent
    Surface(
        // The whole chip is announced with the transport description.
        modifier = modifier.semantics { contentDescription = description },
        color = container,
        // 6dp corner.
        shape = midnightShape(6.dp),
        border = BorderStroke(1.dp, tint.copy(alpha = 0.5f)),
    ) {
        // The outline is always drawn at half the tint's alpha, even on a transparent chip.
        Row(
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Encrypted transports lead with the seal shield.
            if (label.encrypted) {
                // The mark scales to its own bounds, so it needs an explicit size to appear at
                // all.
                SealShieldMark(Modifier.size(10.dp))
                Spacer(Modifier.width(3.dp))
            }
            // One line only, so the chip never grows taller than the row.
            Text(
                text = stringResource(label.textRes),
                color = tint,
                fontSize = AppType.labelMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Small shield-shaped seal mark: a gradient crest with a rim and a round seal in the middle.
 * The draw lambda is [remember]ed so it is created once per composition.
 */
@Composable
fun SealShieldMark(modifier: Modifier = Modifier) {
    // No keys are needed because each draw reads the size from the DrawScope.
    val draw: DrawScope.() -> Unit = remember {
        {
            val w = size.width
            val h = size.height
            // Points are fractions of the canvas, mirrored about w * 0.5. On a 10px square the top
            // is at (5, 0.4) and the tip at (5, 9.7).
            val crest = Path().apply {
                moveTo(w * 0.5f, h * 0.04f)
                lineTo(w * 0.92f, h * 0.2f)
                cubicTo(w * 0.92f, h * 0.62f, w * 0.72f, h * 0.84f, w * 0.5f, h * 0.97f)
                cubicTo(w * 0.28f, h * 0.84f, w * 0.08f, h * 0.62f, w * 0.08f, h * 0.2f)
                close()
            }
            drawPath(
                crest,
                brush = Brush.verticalGradient(listOf(SealColors.shieldTop, SealColors.shieldBottom)),
            )
            // The rim is drawn over the fill, 10% of the width, so 1px on a 10px mark.
            drawPath(
                crest,
                color = SealColors.rim,
                style = Stroke(width = w * 0.1f),
            )
            // Drawn last so it sits above the rim. Radius 1.7px on a 10px mark.
            drawCircle(
                color = SealColors.seal,
                radius = w * 0.17f,
                center = Offset(w * 0.5f, h * 0.5f),
            )
        }
    }
    Canvas(modifier, onDraw = draw)
}
