/*
 * Opens a group chat by passing onOpenPrivate an id with a "group:" prefix, so id 7 becomes
 * "group:7".
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatGroup

class GroupTapAction(
    private val onOpenPrivate: (String) -> Unit,
    private val group: ChatGroup,
) : () -> Unit {
    override fun invoke() {
        onOpenPrivate("group:${group.id}")
    }
}
