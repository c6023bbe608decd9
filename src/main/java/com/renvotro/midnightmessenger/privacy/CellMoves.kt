package com.renvotro.midnightmessenger.privacy

import android.util.Log

import com.bloxbean.cardano.client.crypto.api.impl.EdDSASigningProvider
import com.renvotro.midnightmessenger.signalpilot.CellFailover
import com.renvotro.midnightmessenger.signalpilot.CellTunnelPlan
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.SeedPlanner
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Installs loft-move handling into the messenger's account.
 *
 * A move pointer naming a new loft is only followed once it verifies: the
 * pointer must be trusted under the key of the peer this phone knows at the
 * current home, the target must answer its own card as the peer the pointer
 * names, and, when that peer is configured with a key, the card's key must
 * match it. Any failure yields null instead of a new home.
 */
object CellMoves {
    private const val TAG = "CellMoves"

    /** Ed25519 verification backed by the Cardano client's EdDSA signing provider. */
    val ED25519 = CellFailover.SignatureCheck { message, signature, publicKey ->
        EdDSASigningProvider().verify(signature, message, publicKey)
    }

    /**
     * Registers the Ed25519 check and the verified move follower on
     * [SignalAccount].
     */
    fun install() {
        // The check is registered before the follower, so anything reading officialCheck already
        // has Ed25519 when a move arrives.
        SignalAccount.officialCheck = ED25519
        SignalAccount.moveFollower = { pointer, accountId, currentHome ->
            // Any exception counts as a refused move and lands on `null` below.
            val verified = runCatching {
                // Peers are read at each move, so a move is judged against the peer list as
                // configured at that moment.
                decide(pointer, accountId, currentHome, CellCutover.peers(), ED25519) { url ->
                    RelayClient(url).cellInfo()
                }
            }.onFailure { Log.w(TAG, "move check ${it.javaClass.simpleName}") }.getOrNull()
            Log.i(TAG, if (verified != null) "move verified" else "move refused")
            verified
        }
    }

    /**
     * Returns the new loft's normalized origin, or null when the move isn't
     * proven. Every trust input is a parameter.
     *
     * - the source peer is the first one at the current home's host with a
     *   known key, and the pointer must be trusted under it
     *   ([CellFailover.pointerTrusted]),
     * - the origin comes from a configured peer with the pointer's `to` id,
     *   else from the pointer's own url, and must pass [CellFailover.originOk],
     * - the target must be on another host and answer [card] with the
     *   pointer's `to` id,
     * - a configured target key must match the card's key.
     */
    fun decide(
        pointer: CellFailover.MovePointer,
        accountId: String,
        currentHome: String,
        peers: List<SeedPlanner.Peer>,
        check: CellFailover.SignatureCheck,
        card: (origin: String) -> RelayClient.CellInfo?,
    ): String? {
        // FROM is the loft we're leaving; its identity authorises the hop.
        val from = CellTunnelPlan.hostOf(currentHome) ?: return null
        // A peer at the current host without a key is skipped, so a keyless entry listed first
        // cannot hide a keyed one listed later. No keyed peer at that host means no move can be
        // proven.
        val source = peers.firstOrNull { CellTunnelPlan.hostOf(it.url) == from && it.publicKey != null } ?: return null
        val sourceKey = source.publicKey ?: return null
        if (!CellFailover.pointerTrusted(pointer, accountId, source.id, sourceKey, check)) return null

        // TO is the pointer's `to`; a configured peer with that id supplies
        // the origin, the pointer's url is the fallback.
        val known = peers.firstOrNull { it.id == pointer.to }
        val origin = (known?.url ?: pointer.url)?.trimEnd('/')?.takeIf { CellFailover.originOk(it) } ?: return null
        // A pointer whose origin resolves to the current host is refused rather than treated as a
        // move.
        if (CellTunnelPlan.hostOf(origin) == from) return null // it didn't actually move
        val newCard = card(origin) ?: return null // no card from the origin
        // The card comes from the origin being moved to, so the target vouches for its own id. A
        // null card from the fetcher is a refusal.
        if (newCard.id != pointer.to) return null // wrong loft
        // A configured target key must agree with the card too.
        if (known?.publicKey != null && newCard.publicKey != known.publicKey) return null

        return origin
    }
}
