/*
 * Callable that writes its contact into the shared selection state and replaces any earlier
 * selection.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.contacts.PhoneContact

private class SelectContactAction(
    private val contact: PhoneContact,
    private val selected: MutableState<PhoneContact?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = contact
    }
}
