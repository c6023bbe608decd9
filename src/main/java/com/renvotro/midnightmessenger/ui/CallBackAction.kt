/*
 * Packages the call-back tap on a recent-call row as a no-argument function object. The
 * constructor captures the call, the person, the focus manager, the optional keyboard controller
 * and three shared mutable states. Each invocation forwards all of them unchanged to the
 * callBackNumber extension on the focus manager.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.renvotro.midnightmessenger.calling.RecentCall
import com.renvotro.midnightmessenger.contacts.CallPerson

internal class CallBackAction(
    private val call: RecentCall,
    private val who: CallPerson,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val privateCall: (String, Boolean) -> Unit,
    private val carrierNumber: MutableState<String>,
    private val findNote: MutableState<String>,
    private val person: MutableState<CallPerson?>,
) : () -> Unit {
    override fun invoke() {
        focus.callBackNumber(
            keyboard = keyboard,
            privateCall = privateCall,
            carrierNumber = carrierNumber,
            findNote = findNote,
            person = person,
            call = call,
            who = who,
        )
    }
}
