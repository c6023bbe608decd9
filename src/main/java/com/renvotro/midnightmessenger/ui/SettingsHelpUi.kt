package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** A help icon beside a setting; opens the shared [SettingsHelp] answer card for [key]. Shows nothing when there is no answer for it. */
@Composable
fun SettingHelpButton(key: String) {
    val ctx = LocalContext.current
    // The help content is loaded again only when the context changes.
    val help = remember(ctx) { SettingsHelp.load(ctx) }
    val answer = help.answer(key) ?: return
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }, modifier = Modifier.size(48.dp)) {
        Icon(
            Icons.AutoMirrored.Outlined.HelpOutline,
            contentDescription = "${help.labels!!.action}: ${answer.title}",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    if (open) SettingHelpCard(answer, help.labels!!, onClose = { open = false })
}

/**
 * Long-press-to-explain: holding the element past the long-press timeout without moving beyond the touch slop opens
 * the answer card; a quick tap does nothing. The hold is watched on the Initial pass, and once the card opens the rest
 * of the gesture is consumed. The card is also reachable through an accessibility custom action.
 */
fun Modifier.settingHelpHold(key: String): Modifier = composed {
    val ctx = LocalContext.current
    val help = remember(ctx) { SettingsHelp.load(ctx) }
    // With no answer the receiver comes back unchanged, with no custom action or hold handling.
    val answer = help.answer(key) ?: return@composed this
    // An answer without labels would throw here.
    val labels = help.labels!!
    var open by remember { mutableStateOf(false) }
    val haptic = rememberAppHaptic()
    val onHold = remember(haptic) { { haptic(AppHaptic.LONG_PRESS); open = true } }
    // The handler below reads the latest onHold through this State, so it is not restarted when
    // onHold changes.
    val currentOnHold = rememberUpdatedState(onHold)
    if (open) SettingHelpCard(answer, labels, onClose = { open = false })
    val slopAction: SemanticsPropertyReceiver.() -> Unit = remember(labels) {
        {
            // Returning true reports the action as handled.
            customActions = listOf(CustomAccessibilityAction(label = labels.action) { open = true; true })
        }
    }
    // Keyed on the State holder, which stays the same across recompositions, so a running gesture
    // loop is not torn down.
    val pointer = remember(currentOnHold) {
        PointerInputEventHandler {
            val touchSlop = viewConfiguration.touchSlop
            val holdTimeoutMillis = viewConfiguration.longPressTimeoutMillis
            awaitEachGesture {
                // The Initial pass reaches this parent before its children, and requireUnconsumed
                // = false still catches a press that a child such as a switch has already
                // consumed.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                var totalMovement = 0f
                // Non-null when the pointer was lifted or moved too far before the timeout.
                val completed = withTimeoutOrNull(holdTimeoutMillis) {
                    do {
                        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                        // A pointer that drops out of the event is treated like a release.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (change.pressed.not()) break
                        val delta = change.positionChange()
                        // Movement adds up as absolute x plus y over every event, so jitter never
                        // cancels out: 3px right then 3px left counts as 6px, not 0.
                        totalMovement += abs(delta.x) + abs(delta.y)
                        if (totalMovement > touchSlop) break
                    } while (true)
                    true
                }
                // Null means the timeout ran out while the same pointer was still down and within
                // the slop.
                if (completed == null) {
                    currentOnHold.value()
                    // Consuming every change until all pointers lift keeps children on later
                    // passes from acting on the release, such as a click or toggle.
                    do {
                        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                        event.changes.forEach { it.consume() }
                    } while (event.changes.any(PointerInputChange::pressed))
                }
            }
        }
    }
    // Keying on key restarts the gesture handler when the setting changes.
    this.semantics(properties = slopAction).pointerInput(key, pointer)
}

/** The shared answer card: what the setting does, then what you gain and what you give up, in a scrollable dialog closed with [labels]' close button. */
@Composable
private fun SettingHelpCard(answer: SettingsHelp.Answer, labels: SettingsHelp.Labels, onClose: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(labels.close) } },
        title = { Text(answer.title) },
        text = {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(answer.what, color = scheme.onSurface)
                Text(labels.gain, color = scheme.onSurface, fontWeight = FontWeight.SemiBold)
                Text(answer.gain, color = scheme.onSurfaceVariant)
                Text(labels.giveUp, color = scheme.onSurface, fontWeight = FontWeight.SemiBold)
                Text(answer.giveUp, color = scheme.onSurfaceVariant)
            }
        },
    )
}
