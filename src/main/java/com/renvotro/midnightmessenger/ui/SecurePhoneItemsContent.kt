/*
 * Renders one row of a lazy list of call persons by index. It builds a subtitle from the person
 * and a localized contact label, remembers an open action for that person, and draws a PersonRow.
 * The MutableState holders are passed through to the action rather than read here.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.CallPerson

class SecurePhoneItemsContent(
    private val items: List<CallPerson>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val reduced: Boolean,
    private val findNoteDelegate: MutableState<String>,
    private val personDelegate: MutableState<CallPerson?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or List.get throws.
        val person = items[index]
        val contactLabel = stringResource(R.string.call_contact)
        // The subtitle is not remembered, so it is recomputed on every composition.
        val subtitle = personSubtitle(person, contactLabel)
        // The same action object is kept until focus, keyboard or person changes.
        val onOpen = remember(focus, keyboard, person) {
            OpenListPersonAction(
                entry = person,
                focus = focus,
                keyboard = keyboard,
                findNote = findNoteDelegate,
                person = personDelegate,
            )
        }
        PersonRow(
            person = person,
            subtitle = subtitle,
            onClick = onOpen,
            // With reduced motion the row is placed without item animation.
            modifier = if (reduced) Modifier else with(scope) { Modifier.animateItem() },
        )
    }
}
