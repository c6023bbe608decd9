package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CALL_INK
import com.renvotro.midnightmessenger.signalpilot.CallReactionSet
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberAppHaptic

/**
 * The reaction art for [id] at the given size.
 */
@Composable
fun ReactionImage(
    id: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The image adds no description of its own. Callers give the surrounding control a label
    // instead, as the favourite tiles do with the reaction name.
    Image(
        painter = painterResource(ReactionArt.drawable(id)),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

/**
 * The call-reaction control: one control, two gestures.
 *
 *  - The collapsed control shows the quick reaction ([CallReactionSet.quick]) plus a
 *    "Reactions" label. A TAP opens the full sheet of reactions. A LONG PRESS expands it in
 *    place: a row of up to seven favourites followed by a "+" tile that opens the sheet.
 *    Picking a favourite collapses the row again.
 *
 *  - A successful send buzzes the SENT haptic. A blocked send gets no haptic.
 */
@Composable
fun CallReactionsButton(
    onReact: (String) -> Boolean,
    modifier: Modifier = Modifier,
) {
    val favourites = ReactionFavourites.collect()
    // Plain remember, not rememberSaveable, so the sheet and expansion flags reset when the
    // composition is recreated.
    var showSheet by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    val haptic = rememberAppHaptic()

    // Keyed on onReact and haptic so a new callback from the caller is picked up. Without the
    // keys, the remembered lambda would keep calling the first onReact it captured.
    val onPick: (String) -> Unit = remember(onReact, haptic) {
        { id ->
            // Buzz only when the reaction was actually sent.
            if (onReact(id)) haptic(AppHaptic.SENT)
        }
    }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (expanded) {
            // Long press opened the favourites expansion in place: the chosen reactions,
            // then a "+" tile, on a rounded tonal fill.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color(0xE61F2B3D))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Caps the row at seven tiles. A shorter list shows fewer tiles, and an empty list
                // leaves only the "+" tile.
                favourites.take(7).forEach { reaction ->
                    val name = stringResource(ReactionArt.name(reaction))
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .clickable(onClickLabel = name) {
                                // Collapses even when onReact returns false. A blocked send still
                                // closes the row, just without a buzz.
                                onPick(reaction)
                                expanded = false
                            }
                            .semantics { contentDescription = name },
                        contentAlignment = Alignment.Center,
                    ) {
                        ReactionImage(id = reaction, size = 36.dp)
                    }
                }
                // The "+" tile collapses the row and opens the full reaction picker.
                val plusDesc = stringResource(R.string.call_reactions_all)
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable {
                            // Both flags flip in the same click, so the row is already collapsed
                            // when the sheet appears. Closing the sheet returns to the pill, not
                            // to the row.
                            expanded = false
                            showSheet = true
                        }
                        .semantics { contentDescription = plusDesc },
                    contentAlignment = Alignment.Center,
                ) {
                    // No description here because the enclosing Box already announces plusDesc.
                    Icon(Icons.Default.Add, contentDescription = null, tint = CALL_INK)
                }
            }
        } else {
            // Collapsed: one pill with the quick reaction plus a "Reactions" label. A tap opens
            // the full sheet; a long press expands to the favourites row.
            // Touch feedback follows the shape (no square ripple).
            val pillLabel = stringResource(R.string.call_controls_reactions)
            // Announced as the long-press action, since the long-press gesture is not otherwise
            // discoverable by accessibility services.
            val pillLongLabel = stringResource(R.string.call_reactions_favourites)
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0x1FFFFFFF))
                    .combinedClickable(
                        onClickLabel = pillLabel,
                        onLongClickLabel = pillLongLabel,
                        onLongClick = {
                            haptic(AppHaptic.LONG_PRESS)
                            expanded = true
                        },
                        onClick = { showSheet = true },
                    )
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The quick reaction is derived from the same favourites list as the row and
                // sheet, so it changes when that list does.
                ReactionImage(id = CallReactionSet.quick(favourites), size = 28.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = pillLabel,
                    color = CALL_INK,
                    fontSize = AppType.bodyMedium,
                )
            }
        }
    }

    // The sheet sits outside the Box, so it can show whether or not the row is expanded. Picks
    // from the sheet go through onPick too, so they get the same SENT haptic rule.
    if (showSheet) {
        CallReactionsSheet(
            favourites,
            onPick,
            { showSheet = false },
        )
    }
}
