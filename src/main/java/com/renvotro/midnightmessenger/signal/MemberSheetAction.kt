/*
 * Click handler that opens the member sheet for the chosen member, except for the current user.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

private class MemberSheetAction(
    private val member: String,
    private val me: String,
    private val memberSheet: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // No member sheet for yourself.
        if (member != me) memberSheet.value = member
    }
}
