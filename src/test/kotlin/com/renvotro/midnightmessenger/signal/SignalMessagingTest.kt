package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.renvotro.midnightmessenger.signal.Phones.arrivals
import com.renvotro.midnightmessenger.signal.Phones.name
import com.renvotro.midnightmessenger.signal.Phones.peer

/** SignalMessaging as the sign-up, chat and settings screens call it, against the relay stand-in. */
@RunWith(AppRunner::class)
class SignalMessagingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Job: open sign-up (puzzle solved on the phone) opens the account and the relay holds the name. */
    @Test fun signUpOpensTheAccount() = runBlocking {
        val username = name("ann")
        assertNull(SignalMessaging.register(context, null, username, "Ann"))
        assertTrue(SignalMessaging.state.value is SignalState.Ready)
        assertEquals(username, SignalMessaging.myUsername())
        assertEquals(SignInApi.Availability.Taken, SignalMessaging.anonymous().usernameAvailability(username))
    }

    /** Job: a 1:1 text goes out sealed to the peer's devices and their reply comes back in a sync. */
    @Test fun textsGoBothWays() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("bo"), "Bo"))
        val peer = peer()
        assertNull(SignalMessaging.sendText(context, peer.accountId, "hello there"))
        assertEquals(listOf("hello there"), arrivals { peer.sync() }.map { it.text })
        peer.sendText(SignalMessaging.myAccountId()!!, "hi back", null, null, null, null, false, false, null)
        assertEquals(listOf("hi back"), arrivals { runBlocking { SignalMessaging.sync(context) } }.map { it.text })
        assertEquals(listOf("hello there", "hi back"), SignalMessaging.conversation(peer.accountId).map { it.text })
    }
}
