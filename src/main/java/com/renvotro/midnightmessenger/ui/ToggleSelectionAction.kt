/*
 * Binds a message and the selection-related Compose state into a no-argument callback that calls
 * toggleSelection on every invocation, unlike MessageTapAction, which does so only while selection
 * mode is on.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renvotro.midnightmessenger.data.DisplayMessage

private class ToggleSelectionAction(
    private val message: DisplayMessage,
    private val strings: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val actionBusy: MutableState<Boolean>,
    private val selectedMessages: MutableState<List<DisplayMessage>>,
    private val actionNotice: MutableState<String?>,
    private val selecting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The keyboard controller may be null and is passed through as it is.
        toggleSelection(strings, keyboard, focus, actionBusy, selectedMessages, actionNotice, selecting, message)
    }
}
