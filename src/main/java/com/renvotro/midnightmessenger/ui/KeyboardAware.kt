package com.renvotro.midnightmessenger.ui

import android.view.WindowManager
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay

/** Delay before bringing the focused field into view, letting the keyboard finish updating layout. */
internal const val KEYBOARD_SETTLE_MS = 90L

/**
 * Keeps a text field above the on-screen keyboard. While this field has focus, whenever
 * the keyboard inset or any of [keys] changes, it waits [KEYBOARD_SETTLE_MS] and then
 * scrolls its ancestors via [BringIntoViewRequester].
 */
@Suppress("ModifierFactoryUnreferencedReceiver", "ModifierFactoryExtensionFunction")
fun Modifier.keepAboveKeyboard(vararg keys: Any): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    var focused by remember { mutableStateOf(false) }
    val bottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Each change of focus, inset or a key restarts this effect and cancels any pending delay, so
    // a run of inset updates while the keyboard animates ends in a single scroll.
    LaunchedEffect(focused, bottom, *keys) {
        if (focused) {
            delay(KEYBOARD_SETTLE_MS)
            runCatching { requester.bringIntoView() }
        }
    }
    // hasFocus also counts focus held by a child, so this works on a container wrapping the field.
    this.bringIntoViewRequester(requester).onFocusChanged { focused = it.hasFocus || it.isFocused }
}

/** Whether the soft keyboard is currently visible. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun keyboardShowing(): Boolean = WindowInsets.isImeVisible

/**
 * Switches the enclosing dialog window, if any, to `adjustResize` so it resizes when the
 * keyboard opens. Call once inside the dialog content.
 */
@Composable
fun DialogResizesForKeyboard() {
    // The parent is a DialogWindowProvider only inside a dialog; elsewhere window is null and
    // nothing changes.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    DisposableEffect(window) {
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The soft input mode is not restored when this leaves composition.
        onDispose { }
    }
}
