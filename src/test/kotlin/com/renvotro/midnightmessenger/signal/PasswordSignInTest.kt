/*
 * Signs up, saves a password and signs out, then runs PasswordSignIn twice over shared Compose
 * state holders. The outcome is read back from those holders, not from a return value.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignInApi
import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Password sign-in on a phone that has no account yet: the right password lets you back in, a wrong one says so. */
@RunWith(AppRunner::class)
class PasswordSignInTest {
    @Test
    fun passwordSetOnTheAccountSignsBackIn() = runBlocking {
        val me = signUp()
        savePassword(ctx, "midnight-lantern-42")
        // The sign-in below starts from a signed-out phone.
        assertNull(SignalMessaging.signOut(ctx, true))
        val screen = mutableStateOf(SignInScreen.PASSWORD)
        val error = mutableStateOf("")
        val signedInAs = mutableStateOf("")
        val password = mutableStateOf("wrong-password-00")
        // Each attempt builds a fresh PasswordSignIn over the same holders and invokes it,
        // blocking until it returns. Only password, signedInAs, screen and error are read
        // afterwards.
        fun attempt() = runBlocking {
            PasswordSignIn(ctx, mutableStateOf(me), password, signedInAs, screen, mutableStateOf<SignInApi.SignInTicket?>(null),
                mutableStateOf(null), mutableStateOf(""), error, mutableStateOf(true))()
        }
        // A wrong password fills error and leaves the screen on PASSWORD.
        attempt()
        assertTrue(error.value.isNotEmpty())
        assertEquals(SignInScreen.PASSWORD, screen.value)
        password.value = "midnight-lantern-42"
        attempt()
        // The right password empties the password holder.
        assertEquals("", password.value)
        // The screen may end on either BACK_IN or RECOVERY. The assert message prints the screen
        // and error if it ends on neither.
        assertTrue(screen.value.toString() + " " + error.value, screen.value == SignInScreen.BACK_IN || screen.value == SignInScreen.RECOVERY)
        // Only on BACK_IN is the shown handle checked: the signed-up name with a leading "@".
        if (screen.value == SignInScreen.BACK_IN) assertEquals("@" + me, signedInAs.value)
    }
}
