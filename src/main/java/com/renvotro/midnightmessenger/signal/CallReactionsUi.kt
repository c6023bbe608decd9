/*
 * Builds the in-call reactions UI: a control that sends a reaction, an editable favourites list, a
 * category picker and an overlay that floats incoming reactions up the screen. The favourites list
 * is read once in CallReactionsButton and passed down by value. Every edit, whether add, remove,
 * replace or reorder, builds a new list with a CallReactionSet helper and saves it through
 * ReactionFavourites.set instead of changing the list in place. Sending goes through one callback
 * whose Boolean result decides the SENT haptic. A dim deadline from SignalCalls.reactionsDimUntil
 * blocks sends from the sheet until it passes. Dragging a favourite needs onStart, then onDrag,
 * then onEnd or onCancel, all sharing two state holders with the tile's graphics layer.
 */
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
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlinx.coroutines.delay
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.renvotro.midnightmessenger.calling.CALL_MUTED
import com.renvotro.midnightmessenger.calling.QUALITY_TEAL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.flow.Flow
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * The reaction art for [id] at the given size.
 */
@Composable
fun ReactionImage(
    id: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The image has no content description of its own. Callers that need a spoken name put it on
    // an enclosing node, as the tiles in this file do.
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
    // This list is the only source of favourites for the pill, the expanded row and the sheet.
    // Changes come back through ReactionFavourites.set, not through this value.
    val favourites = ReactionFavourites.collect()
    var showSheet by remember { mutableStateOf(false) }
    // Set true only by a long press on the pill. It goes back to false only when a favourite or
    // the "+" tile is tapped in the expanded row.
    var expanded by remember { mutableStateOf(false) }
    val haptic = rememberAppHaptic()

    // Remembered with onReact and haptic as keys, so it is rebuilt only when one of them changes.
    // If onReact returns false, the send was blocked, so there is no buzz. The sheet uses the same
    // lambda, so sends from there get the same haptic rule.
    val onPick: (String) -> Unit = remember(onReact, haptic) {
        { id ->
            // Buzz only when the reaction was actually sent.
            if (onReact(id)) haptic(AppHaptic.SENT)
        }
    }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // While expanded, the row takes the pill's place completely, so only one of the two is
        // ever on screen.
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
                // At most seven favourites are shown, and fewer if the list is shorter. An empty
                // list leaves only the "+" tile.
                favourites.take(7).forEach { reaction ->
                    val name = stringResource(ReactionArt.name(reaction))
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .clickable(onClickLabel = name) {
                                // The pick runs before the row collapses, and the row collapses
                                // whether or not the send went through, because onPick returns
                                // nothing.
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
                            // The row collapses first and then the sheet opens, so the pill is
                            // back underneath when the sheet is dismissed.
                            expanded = false
                            showSheet = true
                        }
                        .semantics { contentDescription = plusDesc },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Add, contentDescription = null, tint = CALL_INK)
                }
            }
        } else {
            // Collapsed: one pill with the quick reaction plus a "Reactions" label. A tap opens
            // the full sheet; a long press expands to the favourites row.
            // Touch feedback follows the shape (no square ripple).
            val pillLabel = stringResource(R.string.call_controls_reactions)
            // This gives the screen reader a spoken name for the long-press action as well as for
            // the tap.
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
                // The pill's glyph is worked out from the current favourites, so it changes as
                // they are edited.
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

    // The sheet exists only while showSheet is true. Sending from it does not close it; only
    // onClose clears the flag.
    if (showSheet) {
        CallReactionsSheet(
            favourites,
            onPick,
            { showSheet = false },
        )
    }
}

/**
 * Hosts the reaction sheet and the "replace a favourite" dialog. selectedForAction holds a
 * reaction waiting for a free favourite slot. While it is non-null, a dialog lists the current
 * favourites, and tapping one swaps it for the waiting reaction. The sheet content also receives
 * this state, so a full-list "add" in the pager can open the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CallReactionsSheet(
    favourites: List<String>,
    send: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showAllCategories = remember { mutableStateOf(false) }
    val tooltipText = remember { mutableStateOf<String?>(null) }
    val selectedForAction = remember { mutableStateOf<String?>(null) }

    // Refreshes the clock when the dim period ends so the dimmed state is repainted.
    val dimUntil by SignalCalls.reactionsDimUntil.collectAsState()
    // This is the time the dim check compares against. The pager also writes it on a blocked tap,
    // so the check can run again before the delay below ends.
    val displayNow = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on dimUntil, so a new deadline cancels the pending delay and starts over. Example: if
    // dimUntil is now plus 3000 ms, the effect waits 3000 ms, then refreshes the clock, and dimmed
    // turns false. A deadline already in the past clears dimmed straight away.
    LaunchedEffect(dimUntil) {
        displayNow.value = System.currentTimeMillis()
        if (dimUntil > displayNow.value) {
            delay(dimUntil - displayNow.value)
            displayNow.value = System.currentTimeMillis()
        }
    }
    val dimmed = dimUntil > displayNow.value
    // The page count comes from the category list, and the tab row reads the same state. Tab index
    // and page index therefore always refer to the same category.
    val pagerState = rememberPagerState(pageCount = { CallReactionSet.CATEGORIES.size })
    // The policy is passed to the sheet's window, because the sheet shows in a window of its own.
    val sheetSecurePolicy = appSecurePolicy()

    ModalBottomSheet(
        onDismissRequest = onClose,
        containerColor = Color(0xFF162030),
        properties = ModalBottomSheetProperties(securePolicy = sheetSecurePolicy),
    ) {
        // pageState is the same holder as selectedForAction. Setting it from a page's menu is what
        // opens the dialog below.
        CallReactionsSheetContent(
            favouriteKeys = favourites,
            slowMode = dimmed,
            onReact = send,
            editMode = showAllCategories,
            pagerState = pagerState,
            scope = scope,
            clockMs = displayNow,
            context = context,
            pageState = selectedForAction,
        )
    }

    // emoji is the reaction waiting for a slot. The dialog offers every current favourite as the
    // one to replace.
    selectedForAction.value?.let { emoji ->
        AppAlertDialog(
            onDismissRequest = { selectedForAction.value = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { selectedForAction.value = null }) {
                    Text(stringResource(R.string.signalpilot_reactions_sheet_close))
                }
            },
            title = { Text(stringResource(R.string.signalpilot_reactions_add_title)) },
            text = {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    for (e in favourites) {
                        val eName = stringResource(ReactionArt.name(e))
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .clickable(onClickLabel = eName) {
                                    // Tapping a tile swaps that favourite for the waiting reaction
                                    // and closes the dialog in one step.
                                    reactionClickAction(
                                        context,
                                        favourites,
                                        e,
                                        emoji,
                                        selectedForAction,
                                    )
                                }
                                .semantics { contentDescription = eName },
                            contentAlignment = Alignment.Center,
                        ) {
                            ReactionImage(id = e, size = 36.dp)
                        }
                    }
                }
            },
        )
    }
}

/** Puts [chosen] among the favourites in the place of [replaced], and closes the choice. */
private fun reactionClickAction(
    context: Context,
    favourites: List<String>,
    replaced: String,
    chosen: String,
    selectedForAction: MutableState<String?>,
) {
    // The new list is saved before the state is cleared. If the dialog state were cleared first,
    // the dialog would disappear even if the save had not yet run.
    ReactionFavourites.set(context, CallReactionSet.replace(favourites, replaced, chosen))
    selectedForAction.value = null
}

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
    pageState: MutableState<String?>,
) {
    // Lays out the sheet from top to bottom: a title row with an Edit/Done toggle, the favourites
    // row, category tabs, the category pager and a hint line. The tabs and the pager share one
    // pager state. Slow mode dims the pager, shows a notice over it and gates sends from both the
    // favourites row and the pager.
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
            Text(
                stringResource(R.string.call_reactions_title),
                color = CALL_INK,
                fontSize = AppType.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp),
            )
            // Toggling edit mode only flips shared state. FavouritesRow reads the new value and
            // switches its tiles from sending to editing.
            TextButton(
                onClick = { editMode.value = !editMode.value },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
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
        // In slow mode a favourite tap is silently dropped. Unlike a pager tap, it does not
        // refresh the sheet's clock.
        val onFavReact: (String) -> Unit = { if (!slowMode) onReact(it) }
        FavouritesRow(favouriteKeys, editMode.value, onFavReact)

        Spacer(Modifier.height(8.dp))

        // Category tabs: one equal-weight tap target per category.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            CallReactionSet.CATEGORIES.forEachIndexed { pageIdx, cat ->
                val selected = pagerState.currentPage == pageIdx
                val categoryName = stringResource(ReactionArt.category(cat.id))
                // Each tab is one of equal-width cells with the tab role. Tapping one animates the
                // pager, which suspends, so it runs in the coroutine scope remembered by the
                // sheet.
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
                    // The teal underline marks the current tab, alongside the brighter text
                    // colour.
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
            // The alpha only dims the pages. Swiping still works, and blocked taps are handled
            // inside the page content.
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
                // The polite live region makes the notice be announced when it appears, without
                // cutting off other speech.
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

// Each pager page shows one category's reactions in rows of four, each with its label,
// a long-press favorite menu and a tap that sends the reaction.
@Composable
private fun pagerPageContent(
    disabled: Boolean,
    favorites: List<String>,
    onReactionClick: (String) -> Unit,
    clockMs: MutableState<Long>,
    context: Context,
    replacing: MutableState<String?>,
    page: Int,
) {
    // Holds which reaction's long-press menu is open on this page. Because there is one holder, at
    // most one menu per page is open at a time.
    val selected = remember { mutableStateOf<String?>(null) }
    val category = CallReactionSet.CATEGORIES[page]
    // The reactions come from the category at this page index. That matches the tab, since both
    // index CallReactionSet.CATEGORIES.
    val reactions = CallReactionSet.shown(category, false, false)
    Column {
        // Reactions are laid out four to a row. Example: ten reactions give rows of 4, 4 and 2,
        // and the last row is padded as shown below.
        reactions.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { reaction ->
                    val label = stringResource(ReactionArt.name(reaction))
                    Box(Modifier.weight(1f)) {
                        // Each cell is a fixed 96dp tall tile holding the art and a one-line
                        // label, so all rows have the same height.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(96.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .combinedClickable(
                                    onClickLabel = label,
                                    onLongClickLabel = stringResource(
                                        if (reaction in favorites) R.string.call_reactions_remove_fav
                                        else R.string.call_reactions_add_fav
                                    ),
                                    // Long press opens this reaction's favorite menu.
                                    onLongClick = { selected.value = reaction },
                                    // In slow mode the tap is dropped; it re-reads the clock so
                                    // the page wakes as soon as the limit has passed.
                                    onClick = {
                                        if (disabled) clockMs.value = System.currentTimeMillis()
                                        else onReactionClick(reaction)
                                    },
                                )
                                .semantics(mergeDescendants = true) {},
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The semantics node above merges this image and its label, so the
                            // cell is read as one item.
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
                        // The menu opens only for the reaction whose id matches the page's
                        // selected value. Dismissing it clears that value.
                        DropdownMenu(
                            expanded = selected.value == reaction,
                            onDismissRequest = { selected.value = null },
                        ) {
                            // Membership is checked against the list passed in. Both the menu item
                            // and the long-press label follow the same test.
                            if (reaction in favorites) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.call_reactions_remove_fav)) },
                                    onClick = {
                                        ReactionFavourites.set(context, CallReactionSet.remove(favorites, reaction))
                                        selected.value = null
                                    },
                                )
                            } else {
                                // Adding saves the enlarged list; with the favourites
                                // full, the reaction waits for one to replace.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.call_reactions_add_fav)) },
                                    onClick = {
                                        val (added, next) = CallReactionSet.add(favorites, reaction)
                                        when (added) {
                                            // Only the ADDED outcome saves the enlarged list.
                                            CallReactionSet.Added.ADDED -> ReactionFavourites.set(context, next)
                                            // replacing is the sheet's dialog state, so this opens
                                            // the replace dialog. The enlarged list is not saved
                                            // in this case.
                                            CallReactionSet.Added.FULL -> replacing.value = reaction
                                            else -> Unit
                                        }
                                        selected.value = null
                                    },
                                )
                            }
                        }
                    }
                }
                // Pad a short last row so its cells keep the same width.
                repeat(4 - row.size) {
                    // For a full row, 4 - row.size is zero and nothing is added. For a row of two,
                    // two spacers keep every cell a quarter of the width.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

// Part of the reactions UI: the favourites row. Members declared elsewhere that this part uses:
// @Composable fun ReactionImage(s: String, f: Dp, modifier: Modifier = Modifier)
// private fun GraphicsLayerScope.applyTranslation(index: Int, indexState: MutableState<Int>, offsetState: MutableState<Float>)
// private fun removeFavourite(context: Context, favourites: List<String>, item: String)
// private fun SemanticsPropertyReceiver.applySemantics(description: String, item: String, index: Int, favourites: List<String>, context: Context, moveUpLabel: String, moveDownLabel: String, deleteLabel: String)
@Composable
private fun FavouritesRow(
    favourites: List<String>,
    editing: Boolean,
    onReact: (String) -> Unit,
) {
    // Draws the favourites as a row of round tiles. Outside edit mode a tap sends the reaction. In
    // edit mode a tap removes it, a long press and drag reorders it, and screen-reader actions can
    // move or delete it. draggedIndex is -1 when no tile is being dragged. dragOffsetX is the
    // horizontal drag distance in pixels for the dragged tile.
    val context = LocalContext.current
    val density = LocalDensity.current
    // The drag handler counts one slot as this size plus the 2dp spacer after each tile. This
    // value and that spacer must stay in step with the handler.
    val slot = 48.dp
    val draggedIndex = remember { mutableStateOf(-1) }
    val dragOffsetX = remember { mutableStateOf(0f) }

    val moveLeft = stringResource(R.string.call_reactions_move_left)
    val moveRight = stringResource(R.string.call_reactions_move_right)
    val remove = stringResource(R.string.action_remove)

    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        favourites.forEachIndexed { i, id ->
            val name = stringResource(ReactionArt.name(id))
            // The translation is set before the clip, so the dragged tile moves as a whole. The
            // state is read inside the layer block, so a drag updates only the drawing and does
            // not recompose the row.
            val base =
                Modifier.size(slot)
                    .graphicsLayer { applyTranslation(i, draggedIndex, dragOffsetX) }
                    .clip(CircleShape)
            if (editing) {
                Box(
                    base.clickable(
                            onClick = { removeFavourite(context, favourites, id) },
                            onClickLabel = remove,
                        )
                        .pointerInput(favourites) {
                            // The pointer input is keyed on favourites. After any reorder or
                            // removal the block restarts, and a new handler captures the new list
                            // and the tile's new index.
                            val dragHandler =
                                FavouriteDragHandler(
                                    index = i,
                                    draggedIndex = draggedIndex,
                                    dragOffsetX = dragOffsetX,
                                    density = density,
                                    context = context,
                                    favourites = favourites,
                                    slotDp = slot,
                                )
                            // Dragging begins only after a long press, so a short tap still
                            // reaches the clickable and removes the tile. Consuming each change
                            // keeps outer handlers from also acting on the drag.
                            detectDragGesturesAfterLongPress(
                                onDragStart = dragHandler::onStart,
                                onDrag = { change, offset ->
                                    dragHandler.onDrag(offset)
                                    change.consume()
                                },
                                onDragEnd = dragHandler::onEnd,
                                onDragCancel = dragHandler::onCancel,
                            )
                        }
                        .semantics(mergeDescendants = false) {
                            // This adds the same move and remove actions for screen-reader users,
                            // who cannot drag. The left and right labels fill the up and down
                            // slots.
                            applySemantics(name, id, i, favourites, context, moveLeft, moveRight, remove)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ReactionImage(id, 34.dp)
                    // The close badge only marks the tile as removable. A tap anywhere on the tile
                    // removes it.
                    Box(
                        Modifier.align(Alignment.TopEnd)
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF5E6A75)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Close, null, Modifier.size(12.dp), tint = CALL_INK)
                    }
                }
            } else {
                // The read-only tile sends the reaction through the caller's callback, which
                // applies the slow-mode gate.
                Box(
                    base.clickable(
                            onClick = { onReact(id) },
                            onClickLabel = name,
                        ).semantics(mergeDescendants = false) { contentDescription = name },
                    contentAlignment = Alignment.Center,
                ) { ReactionImage(id, 36.dp) }
            }
            // This gap is part of each slot's width in the drag maths.
            Spacer(Modifier.width(2.dp))
        }
    }
}

/**
 * These are small accessors over the shared drag state, used by both applyTranslation and
 * FavouriteDragHandler.
 */
private fun readIndex(state: androidx.compose.runtime.MutableState<Int>): Int = state.value

private fun writeIndex(state: androidx.compose.runtime.MutableState<Int>, index: Int) {
    state.value = index
}

private fun readOffset(state: androidx.compose.runtime.MutableState<Float>): Float = state.value

private fun writeOffset(state: androidx.compose.runtime.MutableState<Float>, value: Float) {
    state.value = value
}

private fun androidx.compose.ui.graphics.GraphicsLayerScope.applyTranslation(
    index: Int,
    indexState: androidx.compose.runtime.MutableState<Int>,
    offsetState: androidx.compose.runtime.MutableState<Float>,
) {
    // Only the tile whose index matches is moved. Indices start at 0, so -1 moves none.
    if (index == readIndex(indexState)) {
        translationX = readOffset(offsetState)
    }
}

/**
 * Moves a favourite along the row: a long press picks it up, the drag slides it, and letting go
 * drops it as many slots away as it was dragged.
 */
private class FavouriteDragHandler(
    private val index: Int,
    private val draggedIndex: androidx.compose.runtime.MutableState<Int>,
    private val dragOffsetX: androidx.compose.runtime.MutableState<Float>,
    private val density: androidx.compose.ui.unit.Density,
    private val context: android.content.Context,
    private val favourites: List<String>,
    private val slotDp: androidx.compose.ui.unit.Dp,
) {
    /**
     * Marks this tile as the one being dragged and starts its offset from zero.
     */
    fun onStart(at: androidx.compose.ui.geometry.Offset) {
        writeIndex(draggedIndex, index)
        writeOffset(dragOffsetX, 0f)
    }

    /**
     * Only horizontal movement is added up; vertical movement is ignored.
     */
    fun onDrag(amount: androidx.compose.ui.geometry.Offset) {
        writeOffset(dragOffsetX, readOffset(dragOffsetX) + amount.x)
    }

    fun onEnd() {
        // A slot is the tile plus the 2dp spacer after it.
        val slotPx = with(density) { (slotDp + 2.dp).toPx() }
        // The offset is rounded to whole slots and clamped to the list. Example: index 1 with a
        // +260 px drag gives 2.6, which rounds to 3, so 4, clamped to 3 in a four-item list. A
        // -140 px drag gives -1.4, which rounds to -1, so index 0.
        val to = (index + kotlin.math.round(readOffset(dragOffsetX) / slotPx).toInt())
            .coerceIn(0, favourites.lastIndex)
        // Nothing is saved unless the tile lands in another slot. Either way the drag state is
        // then reset.
        if (to != index) ReactionFavourites.set(context, CallReactionSet.move(favourites, index, to))
        onCancel()
    }

    /**
     * Resetting the index to -1 and the offset to 0 sends the tile back to its place. If a move
     * was saved, the row then redraws it from the new list.
     */
    fun onCancel() {
        writeIndex(draggedIndex, -1)
        writeOffset(dragOffsetX, 0f)
    }
}

/** Removes a favourite, preserving every other entry. */
private fun removeFavourite(
    context: android.content.Context,
    favourites: List<String>,
    item: String,
) {
    // This is the tap action for a tile in edit mode.
    ReactionFavourites.set(context, CallReactionSet.remove(favourites, item))
}

/**
 * Screen-reader semantics for one favourites row: a content description plus
 * custom actions to move the favourite up, move it down, or delete it.
 */
private fun SemanticsPropertyReceiver.applySemantics(
    description: String,
    item: String,
    index: Int,
    favourites: List<String>,
    context: android.content.Context,
    moveUpLabel: String,
    moveDownLabel: String,
    deleteLabel: String,
) {
    // There is no move-up action at index 0 and no move-down action at the last index, so a
    // one-item list offers only delete. Each action saves the new list and returns true to report
    // it was handled.
    contentDescription = description
    customActions = buildList {
        if (index > 0) {
            add(
                CustomAccessibilityAction(moveUpLabel) {
                    ReactionFavourites.set(
                        context,
                        CallReactionSet.move(favourites, index, index - 1),
                    )
                    true
                },
            )
        }
        if (index < favourites.lastIndex) {
            add(
                CustomAccessibilityAction(moveDownLabel) {
                    ReactionFavourites.set(
                        context,
                        CallReactionSet.move(favourites, index, index + 1),
                    )
                    true
                },
            )
        }
        add(
            CustomAccessibilityAction(deleteLabel) {
                ReactionFavourites.set(
                    context,
                    CallReactionSet.remove(favourites, item),
                )
                true
            },
        )
    }
}

/**
 * Watches the reaction stream and drifts each reaction up the screen, removing it when done.
 */
@Composable
fun CallReactionOverlay(events: Flow<CallReactionEvent>, theirName: String, modifier: Modifier = Modifier) {
    // Collects reaction events into a list of floating items and animates each one with its own
    // progress value from 0 to 1. Opacity, rise, sway and scale all come from that progress.
    // Reduced motion pins each item at a fixed height with no sway, fade or scale. A 1dp
    // live-region node speaks the announcement text, which the collector updates.
    val reducedMotion = rememberReducedMotion()
    val context = LocalContext.current
    val floating = remember { mutableStateListOf<Floating>() }
    // The newest reaction the other person sent, phrased for a viewer who can't see the
    // screen. Held in state so the semantics node below announces a change. Mine
    // stays silent: a user who tapped the button has already been told it worked.
    val announcement = remember { mutableStateOf("") }
    // This counter is handed to the collector together with the list. reaction.id below keys each
    // floating item.
    val nextId = remember { mutableStateOf(0L) }
    // Keyed on the flow, so a different flow restarts collection and the old one is cancelled.
    LaunchedEffect(events) {
        // Each reaction joins the floating ones; the other person's is also put into words.
        events.collect(CallReactionOverlayCollector(floating, context, nextId, theirName, announcement))
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // maxWidth.value is a number of dp despite the name. It is turned back into dp below, so
        // the offsets stay in dp.
        val widthPx = maxWidth.value
        val heightPx = maxHeight.value
        floating.forEach { reaction ->
            key(reaction.id) {
                // 0..1 over the reaction's life; everything below derives from this one value.
                val t = remember { Animatable(0f) }
                LaunchedEffect(Unit) { fadeOutFloating(t, floating, reaction) }
                val progress = t.value
                // Fade in over the first ~12%, hold, fade out over the last 30%.
                val alpha = when {
                    progress < 0.12f -> progress / 0.12f
                    progress > 0.7f -> (1f - progress) / 0.3f
                    else -> 1f
                }.coerceIn(0f, 1f)
                // Drift up with a sine sway. Skip the sway when motion is reduced.
                val rise = if (reducedMotion) 0f else progress
                // The phase is offset by the id, so reactions sway out of step. The sway is at
                // most 14dp either side.
                val sway = if (reducedMotion) 0f else sin(progress * 9f + reaction.id) * 14f
                // y starts at 78% of the height and rises to 16% at progress 1, from 0.78 - 0.62.
                // Under reduced motion it stays at 45%. x is the lane's share of the width minus
                // 22dp.
                val rimOffset = Modifier.offset(
                    x = (widthPx * reaction.lane).dp + sway.dp - 22.dp,
                    y = (heightPx * (if (reducedMotion) 0.45f else 0.78f - rise * 0.62f)).dp,
                )
                // Under a reduced-motion preference the glyph stays fully opaque and unscaled.
                val rimMod = rimOffset.graphicsLayer {
                    this.alpha = if (reducedMotion) 1f else alpha
                    // gentle pop-in scale for motion-based reactions
                    val s = if (reducedMotion) 1f else 0.7f + 0.5f * min(1f, progress * 3f)
                    scaleX = s; scaleY = s
                }
                // Art reactions draw a 96dp image shifted a further 26dp left. Other items draw
                // their emoji text instead.
                if (reaction.reaction != null) {
                    ReactionImage(reaction.reaction, 96.dp, rimMod.offset(x = -26.dp))
                } else {
                    Text(
                        text = reaction.emoji,
                        fontSize = if (reaction.mine) AppType.headlineLarge else AppType.displayMedium,
                        modifier = rimMod,
                    )
                }
            }
        }

        // Announce incoming reactions for viewers who can't see the screen.
        // Assertive would cut off speech the person is listening to.
        Box(
            Modifier
                .size(1.dp)
                .semantics {
                    // Polite waits for current speech to finish. Changing the description is what
                    // triggers each announcement.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = announcement.value
                },
        )
    }
}
