/*
 * Renders one row of the recent-calls lazy list for a given index. It takes the call at that
 * index, resolves the person behind it from contacts, peers and a localized private-number label,
 * and then builds three action objects for the row. Each derived value is wrapped in remember, so
 * recomposition reuses the same instances until one of its keys changes. The three MutableState
 * holders are passed through to the actions rather than read here. Below each row a divider is
 * drawn, inset from the start.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.RecentCall
import com.renvotro.midnightmessenger.contacts.CallPerson
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.PrivatePeer

internal class RecentCallItemsContent(
    private val items: List<RecentCall>,
    private val contacts: List<BookContact>,
    private val peers: List<PrivatePeer>,
    private val reduced: Boolean,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val privateCall: (String, Boolean) -> Unit,
    private val findNoteDelegate: MutableState<String>,
    private val personDelegate: MutableState<CallPerson?>,
    private val carrierNumberDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since List.get throws IndexOutOfBoundsException
        // otherwise.
        val call = items[index]
        val privateName = stringResource(R.string.call_private_number)
        // The localized label is a key alongside the call and both lists, so the resolved person
        // is recomputed when any of them changes, for example after a locale switch.
        val person = remember(call, contacts, peers, privateName) {
            recentCallPerson(call, contacts, peers, privateName)
        }
        Column(
            // With reduced motion the row is placed without item animation.
            modifier = if (reduced) Modifier else with(scope) { Modifier.animateItem() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The action is rebuilt only when focus, keyboard or the resolved person changes.
            val onOpen = remember(focus, keyboard, person) {
                OpenPersonAction(
                    who = person,
                    focus = focus,
                    keyboard = keyboard,
                    findNote = findNoteDelegate,
                    person = personDelegate,
                )
            }
            // The action is keyed on the call as well as the person, because it receives both the
            // call record and who it resolves to.
            val onCall = remember(focus, keyboard, privateCall, call, person) {
                CallBackAction(
                    call = call,
                    who = person,
                    focus = focus,
                    keyboard = keyboard,
                    privateCall = privateCall,
                    carrierNumber = carrierNumberDelegate,
                    findNote = findNoteDelegate,
                    person = personDelegate,
                )
            }
            // This action depends only on the call, so changes to contacts or peers leave it in
            // place.
            val onCallNumber = remember(call) { CallNumberAction(call) }
            CallRecentRow(
                call = call,
                person = person,
                onOpen = onOpen,
                onCall = onCall,
                onCallNumber = onCallNumber,
            )
            // The 76dp start padding keeps the divider from reaching the row's leading edge.
            HorizontalDivider(
                modifier = Modifier.padding(start = 76.dp),
                color = CherAmi.colors.hairline,
            )
        }
    }
}
