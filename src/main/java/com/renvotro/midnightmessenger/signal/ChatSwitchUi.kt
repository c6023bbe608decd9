package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.ChatSwitch
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/**
 * Jump-to-adjacent-chat without leaving the chat, in the chat list's own order.
 * Two surfaces: a horizontal swipe gesture on the message area ([ChatSwitchArea])
 * and TalkBack custom actions ([rememberChatSwitchActions]).
 *
 * This file is only the UI. The decision of *which* chat is adjacent is `ui.ChatSwitch`.
 *
 * The provided switcher carries `(targetId, step)`. Without a provider both
 * surfaces are inert.
 */
val LocalChatSwitch = staticCompositionLocalOf<((String, Int) -> Unit)?> { null }

/**
 * The TalkBack custom actions for this chat — next / previous chat exactly when
 * an adjacent chat exists. Empty when disabled or when there is no provider.
 */
@Composable
fun rememberChatSwitchActions(
    current: String,
    enabled: Boolean,
): List<CustomAccessibilityAction> {
    val onSwitch = LocalChatSwitch.current ?: return emptyList()
    if (!enabled) {
        return emptyList()
    }
    val ids = ChatListOrder.ids
    val next = ChatSwitch.neighbour(ids, current, +1)
    val prev = ChatSwitch.neighbour(ids, current, -1)
    val nextLabel = stringResource(R.string.chat_switch_next)
    val prevLabel = stringResource(R.string.chat_switch_previous)
    // listOfNotNull drops the action for a side with no neighbour, so a lone chat gets an empty
    // list.
    return listOfNotNull(
        next?.let { id ->
            CustomAccessibilityAction(
                nextLabel,
                remember(onSwitch, id) {
                    {
                        // Returning true reports the action as handled.
                        onSwitch(id, +1)
                        true
                    }
                },
            )
        },
        prev?.let { id ->
            CustomAccessibilityAction(
                prevLabel,
                remember(onSwitch, id) {
                    {
                        onSwitch(id, -1)
                        true
                    }
                },
            )
        },
    )
}

/**
 * Swipe the message area to hop to the adjacent chat, carrying the content
 * along as it drags (damped by 0.3). Inert pass-through when there is no
 * adjacent chat, no provider, or when disabled.
 */
@Suppress("CyclomaticComplexMethod")
@Composable
fun ChatSwitchArea(
    current: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val onSwitch = LocalChatSwitch.current
    val ids = ChatListOrder.ids
    val next = ChatSwitch.neighbour(ids, current, +1)
    val prev = ChatSwitch.neighbour(ids, current, -1)
    // Needs a provider, the enabled flag and at least one neighbour. Otherwise no pointer input is
    // attached.
    val active = onSwitch != null && enabled && (next != null || prev != null)
    val isRtl = LayoutDirection.Rtl == LocalLayoutDirection.current
    // The 72dp threshold in pixels depends on density. At density 2.0 it is 144px.
    val triggerPx = with(LocalDensity.current) { 72.dp.toPx() }
    val reducedMotion = rememberReducedMotion()
    val haptic = rememberAppHaptic()
    // Keyed on the chat id, so the drag offset starts at 0 again whenever the chat changes.
    val drag = remember(current) { mutableFloatStateOf(0f) }
    // Kept up to date so the long-lived gesture handler always targets the current neighbours.
    val go by rememberUpdatedState(
        remember(next, prev, onSwitch, haptic) {
            { step: Int ->
                val target = when (step) {
                    +1 -> next
                    -1 -> prev
                    else -> null
                }
                // A step other than ±1, or a missing neighbour, does nothing and fires no haptic.
                if (target != null && onSwitch != null) {
                    haptic(AppHaptic.SELECT)
                    onSwitch(target, step)
                }
            }
        },
    )
    // The layer translation sits outside the active check, but drag only changes while the gesture
    // is attached. An inactive area never shifts. A 200px drag moves the content 60px.
    Box(
        modifier = modifier
            .graphicsLayer {
                // Carry the content under the finger, damped — the gesture's feel.
                if (!reducedMotion) translationX = drag.floatValue * 0.3f
            }
            .then(
                if (!active) {
                    Modifier
                } else {
                    // These keys restart the gesture detector when the chat, layout direction or
                    // threshold changes, so it never uses stale values.
                    Modifier.pointerInput(current, isRtl, triggerPx) {
                        // On drag end the offset is reset before go runs, so the content snaps
                        // back whether or not a switch happens. A cancelled drag only resets.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val step = ChatSwitch.step(drag.floatValue, 0f, triggerPx, isRtl)
                                drag.floatValue = 0f
                                go(step)
                            },
                            onDragCancel = { drag.floatValue = 0f },
                            onHorizontalDrag = { change, amount ->
                                change.consume()
                                drag.floatValue += amount
                            },
                        )
                    }
                },
            ),
    ) { content() }
}
