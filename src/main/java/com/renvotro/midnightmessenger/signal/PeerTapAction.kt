/*
 * A tap handler for a contact that either opens a private chat with the contact or changes the
 * new-chat picks.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.Contact

class PeerTapAction(
    private val onOpenPrivate: (String) -> Unit,
    private val contact: Contact,
    private val me: String,
    private val picksState: MutableState<NewChatPicks>,
    private val groupModeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val picks = picksState.value
        // tapOpensChat decides, from the current picks and the group mode, which path a tap takes;
        // toggle also receives me along with the accountId.
        if (picks.tapOpensChat(groupModeState.value)) {
          onOpenPrivate(contact.accountId)
        } else {
          picksState.value = picks.toggle(contact.accountId, me)
        }
    }
}
