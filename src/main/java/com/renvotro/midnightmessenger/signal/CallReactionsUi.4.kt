package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CALL_INK
import com.renvotro.midnightmessenger.signalpilot.CallReactionSet

// Each pager page shows one category's reactions in rows of four, each with its label,
// a long-press favorite menu and a tap that sends the reaction.
@Composable
private fun CallReactionsSheet(
    disabled: Boolean,
    favorites: List<String>,
    onReactionClick: (String) -> Unit,
) {
    // Holds the reaction whose favorite menu is open; null means no menu is open.
    val selected = remember { mutableStateOf<String?>(null) }
    // Captured so the click handlers can reach CallReactionFavorites.
    val context = LocalContext.current
    // remember has no keys, so reordered runs once when this sheet enters composition and is not
    // recomputed when favorites changes.
    val favoriteState = remember {
        mutableStateOf(CallReactionFavorites.get(context).reordered(favorites))
    }

        // One page per category, with pages in the order of CATEGORIES.
        val pagerState = rememberPagerState(pageCount = { CallReactionSet.CATEGORIES.size })

        Column(Modifier.fillMaxWidth()) {
            HorizontalPager(state = pagerState, verticalAlignment = Alignment.Top) { page ->
                val category = CallReactionSet.CATEGORIES[page]
                val reactions = CallReactionSet.shown(category, false, false)
                Column {
                    // Splits the page into rows of four; 10 reactions give rows of 4, 4 and 2, and
                    // the spacers below fill the short row.
                    reactions.chunked(4).forEach { row ->
                        Row(Modifier.fillMaxWidth()) {
                            row.forEach { reaction ->
                                val label = stringResource(ReactionArt.name(reaction))
                                // Each of the four weighted slots takes a quarter of the row. The
                                // Box holds both the tile and its menu, so the menu anchors to
                                // this cell.
                                Box(Modifier.weight(1f)) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(96.dp)
                                            .clip(RoundedCornerShape(12.dp))
                                            .combinedClickable(
                                                enabled = !disabled,
                                                onClickLabel = label,
                                                onLongClickLabel = stringResource(
                                                    if (reaction in favorites) R.string.call_reactions_remove_fav
                                                    else R.string.call_reactions_add_fav
                                                ),
                                                // Long press opens this reaction's favorite menu.
                                                onLongClick = { selected.value = reaction },
                                                onClick = { onReactionClick(reaction) },
                                            )
                                            .semantics(mergeDescendants = true) {},
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        // The 60dp image sits above a single-line label, both
                                        // centred in the 96dp tile.
                                        ReactionImage(reaction, 60.dp)
                                        Text(
                                            text = label,
                                            modifier = Modifier.padding(horizontal = 2.dp),
                                            color = CALL_INK,
                                            fontSize = 11.sp,
                                            textAlign = TextAlign.Center,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                        )
                                    }
                                    // Every cell carries its own menu, but it opens only when
                                    // selected equals this reaction, so at most one cell's menu
                                    // shows at a time. Dismissing clears selected.
                                    DropdownMenu(
                                        expanded = selected.value == reaction,
                                        onDismissRequest = { selected.value = null },
                                    ) {
                                        // The choice of item follows the favorites parameter, the
                                        // same test that picks the long-click label.
                                        if (reaction in favorites) {
                                            DropdownMenuItem(
                                                text = { Text(stringResource(R.string.call_reactions_remove_fav)) },
                                                onClick = {
                                                    CallReactionFavorites.get(context).save(favorites - reaction)
                                                    selected.value = null
                                                },
                                            )
                                        } else {
                                            // Adding saves the enlarged list, then stores the
                                            // reordered result of favorites plus this reaction in
                                            // favoriteState.
                                            DropdownMenuItem(
                                                text = { Text(stringResource(R.string.call_reactions_add_fav)) },
                                                onClick = {
                                                    CallReactionFavorites.get(context).save(favorites + reaction)
                                                    favoriteState.value = CallReactionFavorites.get(context).reordered(favorites + reaction)
                                                    selected.value = null
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                            // Pad a short last row so its cells keep the same width.
                            repeat(4 - row.size) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
}
