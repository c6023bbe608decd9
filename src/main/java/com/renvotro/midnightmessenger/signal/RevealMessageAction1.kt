/*
 * Function object that sets the revealed flag to true each time it is invoked.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

private class RevealMessageAction1(private val revealed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setRevealed(revealed, true)
    }
}
