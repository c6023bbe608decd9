/*
 * Runs submitSignup with an invite code made by another account. The friend signs up, creates an
 * invite and signs out, and the new user's name, display name, error and busy holders are passed
 * in and read afterwards. Success must leave error null, busy false and SignalMessaging Ready
 * under the new name. A name already held must give the same notif_err_just_taken text as open
 * sign-up.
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

/** Sign up with an invite: a friend's invite code makes the account and opens private chats. */
@RunWith(AppRunner::class)
class SignalSignupSubmitTest {
    @Test
    fun inviteCodeSignsUp() = runBlocking {
        signUp("friend")
        // first of createInvite's result is the code, required non-null here.
        val code = SignalMessaging.createInvite().getOrThrow().first!!
        assertNull(SignalMessaging.signOut(ctx, true))
        val name = SignalHarness.uniqueName("newbie")
        // error starts non-null and busy starts true, so the asserts prove submitSignup itself
        // cleared both.
        val error = mutableStateOf<String?>("not yet")
        val busy = mutableStateOf(true)
        submitSignup(SignupCode.INVITE, ctx, code, mutableStateOf(name), mutableStateOf("Newbie"), error, busy)
        assertNull(error.value)
        assertFalse(busy.value)
        assertEquals(name, SignalMessaging.myUsername())
        assertTrue(SignalMessaging.state.value is SignalState.Ready)
    }

    @Test
    fun inviteCodeWithATakenUsernameSaysItIsTaken() = runBlocking {
        val taken = signUp("friend")
        val code = SignalMessaging.createInvite().getOrThrow().first!!
        assertNull(SignalMessaging.signOut(ctx, true))
        val error = mutableStateOf<String?>(null)
        // The name is the friend's own, so the relay already holds it when the invite sign-up is
        // tried.
        submitSignup(SignupCode.INVITE, ctx, code, mutableStateOf(taken), mutableStateOf("Again"), error, mutableStateOf(true))
        // The same words the open sign-up gives for a name someone has.
        assertEquals(ctx.getString(com.renvotro.midnightmessenger.R.string.notif_err_just_taken, taken), error.value)
    }
}
