package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ProofOfWork
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files

/** SignalMessaging as the sign-up, chat and settings screens call it, against the relay stand-in. */
@RunWith(AppRunner::class)
class SignalMessagingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun name(prefix: String) = prefix + System.nanoTime().toString(36)

    /** Another person's phone: an account of its own, in a directory of its own. */
    private fun peer(): SignalAccount {
        val puzzle = SignalMessaging.anonymous().signupChallenge()!!
        return SignalAccount.registerOpen(
            Files.createTempDirectory("peer").toFile(), SignalMessaging.sealer(), "https://relay.example",
            name("peer"), puzzle.challenge, ProofOfWork.solve(puzzle.challenge, puzzle.difficulty)!!,
        )
    }

    /** What [fetch] brings within a few seconds. */
    private fun arrivals(fetch: () -> List<ChatEntry>): List<ChatEntry> {
        repeat(50) { fetch().takeIf { it.isNotEmpty() }?.let { return it }; Thread.sleep(100) }
        return emptyList()
    }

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
        // Sends leave after the privacy setting's short random delay (on by default).
        assertEquals(listOf("hello there"), arrivals { peer.sync() }.map { it.text })
        peer.sendText(SignalMessaging.myAccountId()!!, "hi back", null, null, null, null, false, false, null)
        assertEquals(listOf("hi back"), arrivals { runBlocking { SignalMessaging.sync(context) } }.map { it.text })
        assertEquals(listOf("hello there", "hi back"), SignalMessaging.conversation(peer.accountId).map { it.text })
    }
}
