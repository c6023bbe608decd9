package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CALL_INK
import com.renvotro.midnightmessenger.signalpilot.CallReactionSet

// Part of the reactions UI: the favourites row. Members declared elsewhere that this part uses:
// @Composable fun ReactionImage(s: String, f: Dp, modifier: Modifier = Modifier)
// private fun favouriteDragLayer(i: Int, state: MutableState<Int>, state1: MutableState<Float>, layer: GraphicsLayerScope)
// private fun favouriteClick(context: Context, list: List<String>, s: String)
// private fun favouriteSemantics(s: String, i: Int, s1: String, list: List<String>, s2: String, s3: String, context: Context, s4: String, receiver: SemanticsPropertyReceiver)
@Composable
private fun FavouritesRow(
    favourites: List<String>,
    editing: Boolean,
    onReact: (String) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val slot = 48.dp
    // -1 means no slot is being dragged. Every slot's graphicsLayer reads these two shared states,
    // so one drag can move one item while the others react.
    val draggedIndex = remember { mutableStateOf(-1) }
    val dragOffsetX = remember { mutableStateOf(0f) }

    // Labels are resolved here because stringResource is composable and can't be called inside the
    // semantics lambda.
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
            // graphicsLayer comes before clip, so the circular clip moves with the drag transform.
            val base =
                Modifier.size(slot)
                    .graphicsLayer { favouriteDragLayer(i, draggedIndex, dragOffsetX, this) }
                    .clip(CircleShape)
            if (editing) {
                Box(
                    base.clickable(
                            onClick = { favouriteClick(context, favourites, id) },
                            onClickLabel = remove,
                        )
                        .pointerInput(favourites) {
                            // pointerInput is keyed on favourites, so this block restarts with a
                            // new handler whenever the list changes. Index i and the list it
                            // captures then match the current order.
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
                            // Dragging starts only after a long press, so a plain tap still
                            // reaches clickable and removes the item. Each drag change is consumed
                            // so enclosing gesture handlers don't also act on it.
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
                            favouriteSemantics(name, i, moveLeft, favourites, moveRight, remove, context, id, this)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ReactionImage(id, 34.dp)
                    Box(
                        Modifier.align(Alignment.TopEnd)
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF5E6A75)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has no description of its own because the remove label is
                        // already supplied as the click label.
                        Icon(Icons.Default.Close, null, Modifier.size(12.dp), tint = CALL_INK)
                    }
                }
            } else {
                // Outside editing a tap sends the reaction, and no drag or reorder is possible.
                Box(
                    base.clickable(
                            onClick = { onReact(id) },
                            onClickLabel = name,
                        ).semantics(mergeDescendants = false) { contentDescription = name },
                    contentAlignment = Alignment.Center,
                ) { ReactionImage(id, 36.dp) }
            }
            // The spacer follows every item, including the last, so each slot takes 48 + 2 = 50dp
            // of row width.
            Spacer(Modifier.width(2.dp))
        }
    }
}
