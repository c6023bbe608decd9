package com.renvotro.midnightmessenger.signalpilot.mesh

import com.renvotro.midnightmessenger.signalpilot.DecryptResult
import com.renvotro.midnightmessenger.signalpilot.SignalEnvelope
import com.renvotro.midnightmessenger.signalpilot.SignalSessions

import org.signal.libsignal.protocol.SignalProtocolAddress

/**
 * Identity-first opening for candidate mode.
 *
 * The envelope carries only opaque bytes, so each known peer is tried as the
 * claimed sender. The candidate list is deduplicated and capped at
 * [MAX_CANDIDATES].
 */
class MeshOpener(private val sessions: SignalSessions) {
    sealed interface Result {
        class Opened(val sender: SignalProtocolAddress, val plaintext: ByteArray) : Result
        class Duplicate(val sender: SignalProtocolAddress) : Result
        data object Unreadable : Result
    }

    fun open(envelope: MeshEnvelope, candidates: List<String>): Result {
        // Only kind 1 is opened; every other kind is Unreadable.
        if (envelope.kind != 1) return Result.Unreadable
        val v1 = try {
            SignalEnvelope(2, envelope.body)
        } catch (_: IllegalArgumentException) {
            return Result.Unreadable
        }
        // distinct() runs before take(), so repeated names don't use up the 500-candidate cap.
        for (name in candidates.distinct().take(MAX_CANDIDATES)) {
            // Every candidate is tried at device id 1.
            val address = SignalProtocolAddress(name, 1)
            // An IllegalArgumentException is not a match; try the next candidate.
            val result = try {
                sessions.decrypt(address, v1, null)
            } catch (_: IllegalArgumentException) {
                continue
            }
            // The first candidate that opens the message or reports a duplicate wins. Any other
            // result moves on to the next candidate.
            when (result) {
                is DecryptResult.Opened -> return Result.Opened(address, result.plaintext)
                DecryptResult.Duplicate -> return Result.Duplicate(address)
                else -> continue
            }
        }
        return Result.Unreadable
    }

    companion object {
        const val MAX_CANDIDATES = 500
    }
}
