/*
 * Does the same forwarding as OpenListPersonAction, but the captured target is named who. Each
 * invocation calls openPerson on the focus manager with the keyboard, findNote and person states,
 * and with who as the target.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.renvotro.midnightmessenger.contacts.CallPerson

internal class OpenPersonAction(
    private val who: CallPerson,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val findNote: MutableState<String>,
    private val person: MutableState<CallPerson?>,
) : () -> Unit {
    override fun invoke() {
        focus.openPerson(
            keyboard = keyboard,
            findNote = findNote,
            person = person,
            target = who,
        )
    }
}
