/*
 * Signs up, creates a group with one peer by username, then runs the group sheet's add-members
 * action for a second peer and reads the group back. The action reports only through the callback
 * and the Compose state holders it is given. So the test checks that the error state stayed empty,
 * the callback fired, and the member set grew.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Group admin: a new group with one person, another added by @username from the group sheet. */
@RunWith(AppRunner::class)
class RunAddMembersTest {
    @Test
    fun addedMemberJoinsTheGroup() = runBlocking {
        signUp()
        val first = Peer()
        val second = Peer()
        val groupId = SignalMessaging.createGroup(ctx, "Night shift", listOf(first.username)).getOrThrow()
        // Set by the completion callback. It stays null if the action never calls back.
        var done: String? = null
        val error = mutableStateOf("")
        runAddMembers(ctx, SignalMessaging.group(groupId)!!, listOf(second.username), { done = it }, mutableStateOf(emptyList()), mutableStateOf(true), error)
        assertEquals("", error.value)
        assertNotNull(done)
        // Compared as sets so member order does not matter. The signed-up account counts as a
        // member alongside both peers.
        assertEquals(setOf(first.id, second.id, SignalMessaging.myAccountId()), SignalMessaging.group(groupId)!!.members.toSet())
    }
}
