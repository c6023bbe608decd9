/*
 * Two composables for the call screen share the muted and ink colours declared below.
 * CallOrbCaption picks one caption string from the call's security mode and group flag, then shows
 * it above a small monospace illustration label. CallRoundButton draws a circular filled icon
 * button with a one-line label underneath. The button plays a selection haptic before running the
 * caller's onClick, and it scales its icon from the button size.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.largeText
import com.renvotro.midnightmessenger.ui.rememberAppHaptic

// This part of the call stage screen holds the caption shown under the call orb
// and the round call button with its icon and label.

private val CALL_INK      = Color(0xFFF4EEE1)
/**
 * Used for secondary text and disabled states, with alpha lowered at each use site.
 */
private val CALL_MUTED    = Color(0xFFB9B5AE)

@Composable
fun CallOrbCaption(security: CallSecurity, group: Boolean = false) {
    // Carrier calls get the carrier line; otherwise the line depends on
    // whether this is a group call or a private one.
    val line = when {
        // Carrier is checked first, so the group flag has no effect on carrier calls.
        security == CallSecurity.CARRIER -> stringResource(R.string.call_carrier_line)
        group -> stringResource(R.string.call_group_line)
        else -> stringResource(R.string.call_private_line)
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Only PRIVATE gets near-full ink; every other security value, carrier included, is shown
        // muted.
        Text(
            line,
            color = if (security == CallSecurity.PRIVATE) CALL_INK.copy(alpha = 0.9f) else CALL_MUTED,
            fontSize = AppType.bodySmall,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(R.string.label_illustration),
            color = CALL_MUTED.copy(alpha = 0.7f),
            fontSize = AppType.labelMedium,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
    }
}

@Composable
fun CallRoundButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    container: Color? = null,
    size: Int = 60,
    description: String = label,
) {
    // The haptic call runs inside onClick ahead of the caller's handler, so feedback fires even if
    // that handler throws.
    val haptic = rememberAppHaptic()
    Column(
        modifier = modifier.widthIn(min = 72.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FilledIconButton(
            onClick = { haptic(AppHaptic.SELECT); onClick() },
            modifier = Modifier.size(size.dp).semantics { contentDescription = description },
            enabled = enabled,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = container ?: if (selected) CALL_INK else Color(0x26FFFFFF),
                contentColor = when {
                    // With a caller-chosen container the icon is always white, whatever the
                    // selected flag says.
                    container != null -> Color.White
                    selected -> Color(0xFF15233A)
                    else -> CALL_INK
                },
                disabledContainerColor = Color(0x14FFFFFF),
                disabledContentColor = CALL_MUTED.copy(alpha = 0.4f),
            ),
        ) {
            // The icon is 44% of the button, so the default 60 gives 26.4dp; its own description
            // is null because the button semantics already carry one.
            Icon(icon, contentDescription = null, modifier = Modifier.size((size * 0.44f).dp))
        }
        // In large-text mode the label is hidden, but the minimum column width of 72dp still
        // applies.
        if (!largeText()) {
            Text(
                label,
                color = if (enabled) CALL_INK else CALL_MUTED.copy(alpha = 0.5f),
                fontSize = AppType.labelMedium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
