package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import com.renvotro.midnightmessenger.signalpilot.CallReactionSet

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
    // Only the row whose index matches indexState is shifted by the drag offset; every other row's
    // translationX is left unchanged.
    if (index == readIndex(indexState)) {
        translationX = readOffset(offsetState)
    }
}

/** Removes a favourite, preserving every other entry. */
private fun removeFavourite(
    context: android.content.Context,
    favourites: List<String>,
    item: String,
) {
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
    contentDescription = description
    customActions = buildList {
        // Move up is offered only from the second row on, and move down only before the last row,
        // so a lone favourite gets just the delete action.
        if (index > 0) {
            add(
                CustomAccessibilityAction(moveUpLabel) {
                    // The indices refer to the favourites list passed in when these semantics were
                    // built.
                    ReactionFavourites.set(
                        context,
                        CallReactionSet.move(favourites, index, index - 1),
                    )
                    // Returning true reports the action as handled.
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
        // Delete is offered on every row, whatever its position.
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
