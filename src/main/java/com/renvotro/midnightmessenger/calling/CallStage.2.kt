/*
 * Draws a pill-shaped chip that tells the user how a call is secured. Every display choice depends
 * on one check: whether the security value is PRIVATE. That check picks the label, the
 * screen-reader description, the icon, the tint and the background. A long-press gesture and a
 * screen-reader custom action only exist when a callback is given, and both call that same
 * callback.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.ShieldState
import com.renvotro.midnightmessenger.signal.drawCellShield
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.BrandLogo
import com.renvotro.midnightmessenger.ui.rememberAppHaptic

/**
 * Text tint for the private case. The private background below uses the same RGB with a lower
 * alpha.
 */
private val CALL_BRASS = Color(0xFF6FB8AF)
private val CALL_MUTED = Color(0xFFB9B5AE)

/**
 * Call security chip: shows whether the call is end-to-end encrypted or runs
 * over the carrier line. When [onLongPress] is set, a long press (or the matching
 * accessibility action) triggers the key check.
 */
@Composable
fun CallSecurityBadge(
    security: CallSecurity,
    compact: Boolean = false,
    onLongPress: (() -> Unit)? = null,
) {
    val haptic = rememberAppHaptic()
    // Any security value other than PRIVATE falls through to the carrier styling.
    val isPrivate = security == CallSecurity.PRIVATE
    val label = stringResource(
        if (isPrivate) R.string.label_end_to_end_encrypted else R.string.call_carrier_line
    )
    // This one string is both the long-click label and the custom action name, so both paths
    // announce the same wording.
    val keyCheckAction = stringResource(R.string.call_key_check_action)
    val description = stringResource(
        if (isPrivate) R.string.call_badge_private_description
        else R.string.call_badge_carrier_description
    )
    // Order matters here. The clip comes first so the background and ripple stay circular, and the
    // padding comes last so it sits inside the clickable area. The empty onClick means a tap does
    // nothing.
    val interactionModifier = Modifier
        .clip(CircleShape)
        .background(
            if (isPrivate) Color(0x266FB8AF) else Color(0x1AFFFFFF)
        )
        .then(
            if (onLongPress != null) Modifier.combinedClickable(
                role = Role.Button,
                onClick = {},
                onLongClickLabel = keyCheckAction,
                onLongClick = {
                    haptic(AppHaptic.LONG_PRESS)
                    onLongPress()
                },
            ) else Modifier
        )
        .semantics(mergeDescendants = true) {
            // Because descendants are merged, the icon and text are announced as one node with
            // this description.
            contentDescription = description
            if (onLongPress != null) {
                customActions = listOf(
                    CustomAccessibilityAction(keyCheckAction) {
                        // This path calls the callback without the haptic used by the touch path.
                        // Returning true reports the action as handled.
                        onLongPress()
                        true
                    }
                )
            }
        }
        .padding(
            start = 6.dp,
            top = 4.dp,
            end = 14.dp,
            bottom = 4.dp,
        )
    Row(
        modifier = interactionModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Compact mode shrinks the logo from 24 to 20 dp and the shield from 30 to 24 dp.
        if (isPrivate) {
            BrandLogo(Modifier.size(if (compact) 20.dp else 24.dp))
        } else {
            Canvas(Modifier.size(if (compact) 24.dp else 30.dp)) {
                // The shield is centered in the canvas, and its width is 0.92 of the canvas
                // height, for example 27.6 dp in a 30 dp canvas.
                drawCellShield(
                    center = Offset(size.width / 2f, size.height / 2f),
                    shieldW = size.height * 0.92f,
                    state = ShieldState.STANDBY,
                    progress = 1f,
                    now = 0f,
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        // Two lines let longer labels wrap instead of being cut off at one line.
        Text(
            text = label,
            color = if (isPrivate) CALL_BRASS else CALL_MUTED,
            fontSize = if (compact) AppType.labelMedium else AppType.bodySmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
        )
    }
}
