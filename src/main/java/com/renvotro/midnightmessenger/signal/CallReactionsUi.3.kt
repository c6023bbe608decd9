package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CALL_INK
import com.renvotro.midnightmessenger.calling.CALL_MUTED
import com.renvotro.midnightmessenger.calling.QUALITY_TEAL
import com.renvotro.midnightmessenger.signalpilot.CallReactionSet
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the reactions sheet: the title row with its edit button, the
// favourites row, the category tabs and the pager below them.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ColumnScope.CallReactionsSheetContent(
    favouriteKeys: List<String>,
    slowMode: Boolean,
    onReact: (String) -> Unit,
    editMode: MutableState<Boolean>,
    pagerState: PagerState,
    scope: kotlinx.coroutines.CoroutineScope,
    clockMs: MutableState<Long>,
    context: Context,
    pageState: MutableState<String>,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(bottom = 20.dp),
    ) {
        // Header: title plus an edit (Done) toggle for the favourites row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the free width so the edit button sits at the row's end.
            Text(
                stringResource(R.string.call_reactions_title),
                color = CALL_INK,
                fontSize = AppType.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp),
            )
            // heightIn keeps the button at least 48dp tall, the minimum touch target size.
            TextButton(
                onClick = { editMode.value = !editMode.value },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                // While editing, the button reads Done; otherwise it reads Edit.
                Text(
                    stringResource(
                        if (editMode.value) R.string.call_reactions_done
                        else R.string.call_reactions_edit,
                    ),
                    color = QUALITY_TEAL,
                )
            }
        }

        // Favourites row.
        Text(
            stringResource(R.string.call_reactions_favourites),
            color = CALL_MUTED,
            fontSize = AppType.bodySmall,
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        )
        // In slow mode, favourite taps are dropped here rather than disabled, so the favourites
        // row still looks live but sends nothing. The pager gets the unwrapped onReact and handles
        // slowMode itself.
        val onFavReact: (String) -> Unit = { if (!slowMode) onReact(it) }
        // Passing editMode.value, not the state holder, makes the row recompose each time
        // Edit/Done is toggled.
        FavouritesRow(favouriteKeys, editMode.value, onFavReact)

        Spacer(Modifier.height(8.dp))

        // Category tabs: one equal-weight tap target per category.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Tab index doubles as pager page index, so CATEGORIES order must match the pager's
            // page order. Selection reads pagerState.currentPage, so the highlight follows swipes
            // as well as taps.
            CallReactionSet.CATEGORIES.forEachIndexed { pageIdx, cat ->
                val selected = pagerState.currentPage == pageIdx
                // Screen readers get the full category name, while the visible label is the short
                // tab text, cut to one line with an ellipsis.
                val categoryName = stringResource(ReactionArt.category(cat.id))
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = {
                                scope.launch { pagerState.animateScrollToPage(pageIdx) }
                            },
                        )
                        .semantics { contentDescription = categoryName },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(ReactionArt.tab(cat.id)),
                        color = if (selected) CALL_INK else CALL_MUTED,
                        fontSize = AppType.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The underline is drawn only under the selected tab and spans 60% of its
                    // width.
                    if (selected) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth(0.6f)
                                .height(2.dp)
                                .background(QUALITY_TEAL),
                        )
                    }
                }
            }
        }

        // Swipeable category pages.
        Box {
            // The pager is only dimmed to 40% in slow mode. Whether its taps are ignored is
            // decided by pagerPageContent, which receives slowMode.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (slowMode) 0.4f else 1f),
            ) { page ->
                pagerPageContent(slowMode, favouriteKeys, onReact, clockMs, context, pageState, page)
            }

            // Slow-down notice over the dimmed pager.
            if (slowMode) {
                // The notice is declared after the pager in the same Box, so it draws on top of
                // it. The polite live region has it announced when slow mode starts without
                // interrupting speech.
                val slowHint = stringResource(R.string.call_reactions_slow)
                Text(
                    slowHint,
                    color = CALL_INK,
                    fontSize = AppType.bodyMedium,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xE61F2B3D))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }

        // This hint stays visible below the pager whether or not slow mode is on.
        Text(
            stringResource(R.string.call_reactions_hint),
            color = CALL_MUTED,
            fontSize = AppType.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}
