package com.renvotro.midnightmessenger.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

/**
 * Returns a callback that clears the current focus and then hides the
 * on-screen keyboard. The callback is remembered against the focus manager
 * and software-keyboard controller, so it stays stable across recompositions
 * as long as those instances don't change.
 */
@Composable
fun rememberDismissKeyboard(): () -> Unit {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    return remember(focusManager, keyboardController) {
        {
            // force = true clears focus even if the focused node would otherwise keep it.
            focusManager.clearFocus(force = true)
            // The controller can be null, in which case only focus is cleared.
            keyboardController?.hide()
        }
    }
}

/**
 * Keyboard actions where the Done/Go/Search/Send actions all run the optional
 * callback first and then dismiss the keyboard.
 */
@Composable
fun dismissKeyboardActions(onAction: (() -> Unit)? = null): KeyboardActions {
    val dismiss = rememberDismissKeyboard()
    // Read through updated state so the remembered actions always call the latest onAction without
    // rebuilding KeyboardActions on each recomposition.
    val currentOnAction by rememberUpdatedState(onAction)
    return remember(dismiss) {
        val onAnyAction = {
            currentOnAction?.invoke()
            dismiss()
        }
        KeyboardActions(
            onDone = { onAnyAction() },
            onGo = { onAnyAction() },
            onSearch = { onAnyAction() },
            onSend = { onAnyAction() },
        )
    }
}

/**
 * Tapping on this element dismisses the keyboard.
 */
fun Modifier.dismissKeyboardOnTapOutside(): Modifier = composed {
    val dismiss = rememberDismissKeyboard()
    val handler = remember(dismiss) {
        PointerInputEventHandler {
            detectTapGestures(
                onTap = {
                    dismiss()
                },
            )
        }
    }

    // Keyed on dismiss so the gesture detector restarts with the new callback if it changes.
    pointerInput(dismiss, handler)
}

/**
 * User scrolling in any direction dismisses the keyboard.
 */
fun Modifier.dismissKeyboardOnScroll(): Modifier = composed {
    val dismiss = rememberDismissKeyboard()
    val connection = remember(dismiss) {
        object : NestedScrollConnection {
            /**
             * Starts at 0, so the first user scroll after creation dismisses without waiting.
             */
            private var lastDismissMs = 0L

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only direct user drags count, so flings and programmatic scrolls don't dismiss,
                // and zero-length deltas are ignored.
                if (source == NestedScrollSource.UserInput &&
                    (available.x != 0f || available.y != 0f)
                ) {
                    val now = SystemClock.uptimeMillis()
                    // Dismiss at most once per 400 ms.
                    if (now - lastDismissMs > 400L) {
                        lastDismissMs = now
                        dismiss()
                    }
                }
                // Nothing is consumed, so the scroll itself proceeds unchanged.
                return Offset.Zero
            }
        }
    }
    nestedScroll(connection)
}

/**
 * Combines scroll and tap dismissal in one modifier.
 */
fun Modifier.dismissKeyboardGestures(): Modifier =
    dismissKeyboardOnScroll().dismissKeyboardOnTapOutside()

/**
 * Clears focus when the IME goes from visible to hidden, and lets Back
 * dismiss the keyboard while it is shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KeyboardFocusGuard() {
    val imeVisible = WindowInsets.isImeVisible
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Tracks the previous IME state so focus is cleared only on a visible-to-hidden transition,
    // never on a first composition that starts hidden.
    val wasImeVisible = remember { mutableStateOf(false) }
    LaunchedEffect(imeVisible) {
        if (wasImeVisible.value && !imeVisible) {
            focusManager.clearFocus(force = true)
        }
        wasImeVisible.value = imeVisible
    }

    // Back hides the keyboard while it is visible.
    BackHandler(enabled = imeVisible) {
        keyboardController?.hide()
        focusManager.clearFocus(force = true)
    }
}
