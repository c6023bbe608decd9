/*
 * Click handler that marks a member as pending removal in the shared state.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

private class RemoveMemberAction(
    private val member: String,
    private val removing: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = member
    }
}
