/*
 * Shows a card with a title, body text and three buttons, each running an action supplied by the
 * caller, and blocks repeat taps while an action is pending or the screen is not resumed. Two
 * state holders, foreground and opening, are kept current by a lifecycle observer. The buttons'
 * enabled flags read them, and launch checks them again before running an action.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.renvotro.midnightmessenger.R

@Composable
fun PrivateAccountEntryCard(
    onOpen: () -> Boolean,
    onNewChat: () -> Boolean,
    onRequests: () -> Boolean,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle, so a new owner re-reads its current state; the flag starts true only if
    // that owner is already resumed.
    val foreground = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Not keyed, so it survives a lifecycle change; true means an action was admitted and every
    // button stays disabled.
    val opening = remember { mutableStateOf(false) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    foreground.value = true
                    // Coming back to this screen, for example after an admitted action opened
                    // another screen, clears opening so the buttons work again.
                    opening.value = false
                }
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> {
                    foreground.value = false
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Setting both flags on dispose makes launch's first check reject any click lambda that is
        // still held.
        onDispose {
            foreground.value = false
            opening.value = true
            lifecycle.removeObserver(observer)
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.onb_entry_title),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.onb_entry_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodyMedium,
            )
            // Taps that reach launch before recomposition has applied the disabled state are still
            // filtered there. The handler is remembered per foreground and action, so a new action
            // from the caller gets a new lambda.
            TextButton(
                enabled = foreground.value && !opening.value,
                onClick = remember(foreground, onOpen) {
                    { launch(foreground, opening, onOpen) }
                },
            ) {
                Text(stringResource(R.string.onb_entry_open_btn))
            }
            TextButton(
                enabled = foreground.value && !opening.value,
                onClick = remember(foreground, onNewChat) {
                    { launch(foreground, opening, onNewChat) }
                },
            ) {
                Text(stringResource(R.string.onb_entry_new_chat_btn))
            }
            TextButton(
                enabled = foreground.value && !opening.value,
                onClick = remember(foreground, onRequests) {
                    { launch(foreground, opening, onRequests) }
                },
            ) {
                Text(stringResource(R.string.onb_entry_requests_btn))
            }
        }
    }
}

// Runs the action at most once while in the foreground; buttons are re-enabled
// only if the action fails or reports that it was not admitted.
private fun launch(
    foreground: MutableState<Boolean>,
    opening: MutableState<Boolean>,
    onOpen: () -> Boolean,
) {
    // This re-check stops a second tap delivered before the button has redrawn as disabled.
    if (!foreground.value || opening.value) return
    opening.value = true
    // A thrown exception becomes false, so a failing action re-enables the buttons just as a
    // refused one does.
    val admitted = runCatching { onOpen() }.getOrDefault(false)
    if (!admitted) opening.value = false
}
