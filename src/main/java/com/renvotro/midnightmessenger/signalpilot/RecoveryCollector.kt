package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom

/**
 * Collects the pieces guardians release for one recovery request and combines them once a set
 * has reached its threshold.
 *
 * The two mistakes this exists to catch: combining pieces of *different* sets — which silently
 * reconstructs a wrong but plausible key, because nothing looks broken — and counting duplicates
 * of one share as progress toward the threshold.
 *
 * Pure: no Android, no relay, nothing persisted.
 */
object RecoveryCollector {

    /**
     * Begin a ceremony. One release request per asked guardian, all carrying the same
     * [RecoveryCollectorState.requestId]. No more than 8 guardians, none repeated.
     */
    fun start(
        guardians: List<String>,
        setId: String?,
        now: Long,
        random: SecureRandom = SecureRandom(),
    ): CollectorResult {
        // Duplicates would send one guardian two requests and make asked smaller than the list, so
        // they are refused rather than merged.
        require(guardians.isNotEmpty() && guardians.distinct().size == guardians.size &&
            guardians.size <= 8) { "choose your helpers" }
        guardians.forEach { AccountId.requireValid(it) }
        val state = RecoveryCollectorState(
            requestId = GuardianPayload.newId(random),
            setId = setId,
            asked = guardians.toSet(),
        )
        return CollectorResult(
            state,
            guardians.map { GuardianOutgoing(it, GuardianPayload.ReleaseRequest(
                state.requestId, setId, now,
            )) },
        )
    }

    /**
     * Absorb one release. Anything that does not belong to this ceremony — a stranger, another
     * scheme, another request, a second piece from the same guardian, a duplicate index, a piece
     * of a set that does not match the ones already held — is [CollectorResult.ignored], and
     * left out of the state.
     */
    fun onRelease(
        state: RecoveryCollectorState,
        from: String,
        release: GuardianPayload.Release,
        sharing: SecretSharing,
    ): CollectorResult {
        // A rejection returns the state it was given, unchanged.
        fun reject(why: String) = CollectorResult(state, ignored = why)
        if (release.requestId != state.requestId) return reject("not our request")
        if (from !in state.asked) return reject("not asked")
        // A request that named a set rejects pieces from any other set outright.
        if (state.setId != null && release.setId != state.setId) return reject("wrong set")
        if (release.scheme != sharing.schemeId || release.schemeVersion != sharing.schemeVersion) {
            return reject("other scheme")
        }
        // One piece per guardian across all sets, so one guardian cannot fill a threshold alone.
        if (state.pieces.any { it.from == from }) return reject("duplicate")
        // With no setId named, several sets can be held side by side; index and shape checks
        // compare only within one set.
        val sameSet = state.pieces.filter { it.setId == release.setId }
        if (sameSet.any { it.index == release.index }) return reject("duplicate index")
        // Pieces of one split share threshold and count; progress() trusts the first piece's
        // threshold, so a mismatch must never enter.
        if (sameSet.any { it.threshold != release.threshold || it.count != release.count }) {
            return reject("inconsistent set")
        }
        // The share is copied so the caller reusing its buffer cannot alter a held piece; a new
        // state is returned.
        return CollectorResult(
            state.copy(pieces = state.pieces + CollectedPiece(
                from, release.setId, release.index, release.threshold, release.count,
                release.share.copyOf(),
            )),
        )
    }

    /**
     * The key, once a set has reached its threshold; null until then. Combines the index-distinct
     * pieces of that set.
     *
     * The pieces are wiped from the state after the combine, whether it succeeds or throws.
     */
    fun combine(state: RecoveryCollectorState, sharing: SecretSharing): ByteArray? {
        // Nothing is wiped while no set is ready.
        val setId = state.readySet() ?: return null
        val chosen = state.pieces.filter { it.setId == setId }
            .distinctBy { it.index }
            .map { SecretShare(it.index, it.share.copyOf()) }
        try {
            return sharing.combine(chosen)
        } finally {
            // Wipe the copies handed to the combiner, then the state's own shares.
            chosen.forEach { it.wipe() }
            // This also zeroes pieces of sets that were not combined.
            wipe(state)
        }
    }

    /** Overwrite the share bytes held in the state. */
    fun wipe(state: RecoveryCollectorState) {
        state.pieces.forEach { it.share.fill(0) }
    }
}
