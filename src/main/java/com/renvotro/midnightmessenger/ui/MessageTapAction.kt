/*
 * Turns a tap on a message into a no-argument callback whose effect depends on selection mode,
 * sharing Compose state holders with the rest of the screen.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renvotro.midnightmessenger.data.DisplayMessage

private class MessageTapAction(
    private val message: DisplayMessage,
    private val selecting: MutableState<Boolean>,
    private val strings: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val actionBusy: MutableState<Boolean>,
    private val selectedMessages: MutableState<List<DisplayMessage>>,
    private val actionNotice: MutableState<String?>,
    private val selectedId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // While selection mode is on, the tap adds or removes the message through toggleSelection;
        // otherwise it only sets selectedId.
        if (selecting.value) {
            toggleSelection(strings, keyboard, focus, actionBusy, selectedMessages, actionNotice, selecting, message)
        } else {
            selectedId.value = message.id
        }
    }
}
