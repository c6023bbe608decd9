package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ProofOfWork
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import java.nio.file.Files

/** Test-side accounts on the relay stand-in: this phone's user signs up through SignalMessaging, others are phones of their own. */
object TestAccounts {
    fun name(prefix: String) = prefix + System.nanoTime().toString(36)

    /** Signs the phone up as a new user (open sign-up, puzzle solved on the phone); returns the username. */
    suspend fun signUp(context: Context, prefix: String = "me"): String {
        val username = name(prefix)
        check(SignalMessaging.register(context, null, username, prefix) == null) { "sign-up failed" }
        return username
    }

    /** Another person's phone: an account of its own, in a directory of its own. */
    fun peer(prefix: String = "peer"): SignalAccount {
        val puzzle = SignalMessaging.anonymous().signupChallenge()!!
        return SignalAccount.registerOpen(
            Files.createTempDirectory("peer").toFile(), SignalMessaging.sealer(), "https://relay.example",
            name(prefix), puzzle.challenge, ProofOfWork.solve(puzzle.challenge, puzzle.difficulty)!!,
        )
    }

    /** What [fetch] brings within a few seconds (sends leave after the privacy setting's short random delay). */
    fun arrivals(fetch: () -> List<ChatEntry>): List<ChatEntry> {
        repeat(50) { fetch().takeIf { it.isNotEmpty() }?.let { return it }; Thread.sleep(100) }
        return emptyList()
    }
}
