package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ProofOfWork
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import java.nio.file.Files

/** People for the messaging tests: this phone's user signs up through SignalMessaging, others are phones of their own. */
internal object Phones {
    fun name(prefix: String) = prefix + System.nanoTime().toString(36)

    /** Another person's phone: an account of its own (open sign-up), in a directory of its own. */
    fun peer(): SignalAccount {
        val puzzle = SignalMessaging.anonymous().signupChallenge()!!
        return SignalAccount.registerOpen(
            Files.createTempDirectory("peer").toFile(), SignalMessaging.sealer(), "https://relay.example",
            name("peer"), puzzle.challenge, ProofOfWork.solve(puzzle.challenge, puzzle.difficulty)!!,
        )
    }

    /** What [fetch] brings within a few seconds (sends leave after the privacy setting's short random delay). */
    fun arrivals(fetch: () -> List<ChatEntry>): List<ChatEntry> {
        repeat(50) { fetch().takeIf { it.isNotEmpty() }?.let { return it }; Thread.sleep(100) }
        return emptyList()
    }
}
