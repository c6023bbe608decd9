/*
 * Wraps the tap on a listed person as a no-argument function object. It captures the entry, the
 * focus manager, the optional keyboard controller and the findNote and person states. Each call
 * passes them to openPerson, with the entry as the target.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.renvotro.midnightmessenger.contacts.CallPerson

internal class OpenListPersonAction(
    private val entry: CallPerson,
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
            target = entry,
        )
    }
}
