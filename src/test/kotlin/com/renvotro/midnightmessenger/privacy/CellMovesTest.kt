package com.renvotro.midnightmessenger.privacy

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.CellFailover
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.SeedPlanner
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

/** A Loft move is followed only once the old Loft's signature and the new Loft's own card prove it. */
@RunWith(AppRunner::class)
class CellMovesTest {
    private val oldKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val newKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val oldHome = "https://old-loft.example"
    private val newHome = "https://new-loft.example"

    /** The key as the peer list holds it: its raw 32 bytes. */
    private fun spki(key: PublicKey) = Base64.getUrlEncoder().withoutPadding().encodeToString(key.encoded.takeLast(32).toByteArray())

    private fun pointer(signer: PrivateKey = oldKeys.private): CellFailover.MovePointer {
        val unsigned = CellFailover.MovePointer("acct", "old", "new", 1_700_000_000_000L, "", newHome)
        val sig = Signature.getInstance("Ed25519").apply { initSign(signer); update(unsigned.signedText()) }.sign()
        return unsigned.copy(sig = Base64.getUrlEncoder().withoutPadding().encodeToString(sig))
    }

    /** As the follower MidnightApplication installs decides: the stored peers, and the card the target answers. */
    private fun decide(pointer: CellFailover.MovePointer, card: RelayClient.CellInfo, newKey: String? = null): String? {
        val peers = listOf(SeedPlanner.Peer("old", oldHome, publicKey = spki(oldKeys.public)), SeedPlanner.Peer("new", newHome, publicKey = newKey))
        return CellMoves.decide(pointer, "acct", oldHome, peers, CellMoves.ED25519) { origin -> card.takeIf { origin == newHome } }
    }

    private val newCard = RelayClient.CellInfo("new", emptyList(), publicKey = spki(newKeys.public))

    @Test
    fun aSignedMoveToALoftThatAnswersAsItselfIsFollowed() {
        // MidnightApplication installed the Ed25519 check beside the follower.
        assertSame(CellMoves.ED25519, SignalAccount.officialCheck)
        assertEquals(newHome, decide(pointer(), newCard))
    }

    @Test
    fun movesNotProvenAreRefused() {
        // signed by a key other than the old Loft's
        assertNull(decide(pointer(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private), newCard))
        // the target answers as another Loft
        assertNull(decide(pointer(), RelayClient.CellInfo("other", emptyList())))
        // the target's card key differs from the key configured for it
        assertNull(decide(pointer(), newCard, newKey = spki(oldKeys.public)))
    }
}
