package com.renvotro.midnightmessenger.signalpilot

/**
 * The guardian side of recovery-set release. Pure and storage-free: the
 * whole guardian state is one value the caller persists, and every
 * outside fact (the owner's current identity, the current time) arrives
 * as plain data, so the waiting period stays testable against an
 * injected clock.
 *
 * A piece is held only for a contact the guardian agreed to help. A
 * release request waits for the guardian's call, then for the waiting
 * period to elapse, and the piece leaves only on the guardian's own
 * confirmation.
 */
object GuardianSide {
    /** Waiting periods the UI offers. Anything else cannot be set. */
    val WAIT_CHOICES: List<Long> =
        listOf(2L * 24 * 60 * 60 * 1000, 3L * 24 * 60 * 60 * 1000, 7L * 24 * 60 * 60 * 1000)

    /**
     * 2 days = 172,800,000 ms, the same as MIN_WAIT_MS.
     */
    const val DEFAULT_WAIT_MS: Long = 2L * 24 * 60 * 60 * 1000
    const val MIN_WAIT_MS: Long = 2L * 24 * 60 * 60 * 1000
    const val HOUR_MS: Long = 60 * 60 * 1000L

    // State is capped on every axis a stranger's sends can grow.
    const val MAX_INVITES = 20
    const val MAX_PIECES = 50
    /**
     * This also sizes the revoked list (MAX_ASKS * 4 = 200).
     */
    const val MAX_ASKS = 50

    /** Change the waiting period. Only the offered choices can be set. */
    fun setWait(state: GuardianSideState, waitMs: Long): GuardianSideState {
        // Any value outside WAIT_CHOICES throws, for example a five-day wait.
        require(waitMs in WAIT_CHOICES) { "choose one of the offered waiting periods" }
        return state.copy(waitMs = waitMs)
    }

    /** A new guardianship invitation arrived. The owner's word is a pending item, not an act. */
    fun onInvite(
        state: GuardianSideState,
        from: String,
        invite: GuardianPayload.Invite,
        now: Long,
    ): GuardianResult {
        // A repeat of the same owner and set id leaves the existing invite, and its original time,
        // unchanged.
        if (state.invites.any { it.owner == from && it.setId == invite.setId }) {
            return ignore(state, "duplicate")
        }
        // One set id per asker: a newer invitation REPLACES the old one,
        // so a stranger cannot pile invitations up.
        val invites =
            (state.invites.filter { it.owner != from } +
                PendingInvite(from, invite.setId, invite.threshold, invite.count, invite.note, now))
                .takeLast(MAX_INVITES)
        // takeLast keeps the newest MAX_INVITES. Each owner has at most one entry.
        return GuardianResult(state.copy(invites = invites))
    }

    /** Accept a pending invitation: answer the contact, then hold nothing yet. */
    fun accept(
        state: GuardianSideState,
        owner: String,
        now: Long,
    ): GuardianResult {
        // onInvite keeps one invite per owner, so this finds the only one.
        val invite =
            state.invites.firstOrNull { it.owner == owner }
                ?: return ignore(state, "no invitation")
        return GuardianResult(
            state.copy(helping = state.helping + owner, invites = state.invites - invite),
            outgoing = listOf(GuardianOutgoing(owner, GuardianPayload.Accept(invite.setId, now))),
        )
    }

    /** Decline a pending invitation. ONLY the named contact hears it. */
    fun decline(
        state: GuardianSideState,
        owner: String,
        now: Long,
    ): GuardianResult {
        val invite =
            state.invites.firstOrNull { it.owner == owner }
                ?: return ignore(state, "no invitation")
        // A decline does not add the owner to helping, so later shares from them are ignored.
        return GuardianResult(
            state.copy(invites = state.invites - invite),
            outgoing = listOf(GuardianOutgoing(owner, GuardianPayload.Decline(invite.setId, now))),
        )
    }

    /**
     * A piece arrived. Identity-bound by the sender: only somebody the
     * guardian accepted may hand one over.
     */
    fun onShare(
        state: GuardianSideState,
        from: String,
        fromIdentity: String,
        share: GuardianPayload.Share,
        now: Long,
    ): GuardianResult {
        if (from !in state.helping) return ignore(state, "not helping")
        // A revoked set stays refused even while the contact is still being helped.
        if (from to share.setId in state.revoked) return ignore(state, "revoked set")
        if (state.piece(from, share.setId) != null) return ignore(state, "duplicate")
        // The capacity check runs last, so a duplicate is reported as "duplicate" even when the
        // store is full.
        if (state.pieces.size >= MAX_PIECES) return ignore(state, "full")
        // The share bytes are stored as a copy, so the sender's array cannot change the held piece
        // later.
        return GuardianResult(
            state.copy(
                pieces = state.pieces +
                    HeldPiece(
                        owner = from,
                        ownerIdentity = fromIdentity,
                        setId = share.setId,
                        scheme = share.scheme,
                        schemeVersion = share.schemeVersion,
                        index = share.index,
                        threshold = share.threshold,
                        count = share.count,
                        share = share.share.copyOf(),
                        receivedAt = now,
                    ),
            ),
        )
    }

    /**
     * A revoke arrived. The held piece is wiped and dropped, open asks for
     * the set are closed, and fresh pieces for the set are refused from now on.
     */
    fun onRevoke(
        state: GuardianSideState,
        from: String,
        revoke: GuardianPayload.Revoke,
    ): GuardianResult {
        val piece = state.piece(from, revoke.setId)
        // The array is zeroed before it is dropped. Release payloads were sent as copies, so they
        // are not affected.
        piece?.share?.fill(0)
        // The piece is removed by reference, so a null piece removes nothing. The revoke is still
        // recorded, so a later share for this set is refused. distinct runs before takeLast, and
        // the list keeps the newest 200 entries (MAX_ASKS * 4).
        return GuardianResult(
            state.copy(
                pieces = state.pieces.filterNot { it === piece },
                asks = state.asks.filterNot { it.owner == from && it.setId == revoke.setId },
                revoked = (state.revoked + (from to revoke.setId)).distinct().takeLast(MAX_ASKS * 4),
            ),
        )
    }

    /**
     * The guardian deletes a held piece and stops helping this contact.
     * The contact hears a decline.
     */
    fun deletePiece(
        state: GuardianSideState,
        owner: String,
        setId: String,
        now: Long,
    ): GuardianResult {
        val piece = state.piece(owner, setId) ?: return ignore(state, "no piece")
        // Deleting also drops the owner from helping, which blocks all their future shares, not
        // only this set's.
        piece.share.fill(0)
        return GuardianResult(
            state.copy(
                pieces = state.pieces - piece,
                helping = state.helping - owner,
                asks = state.asks.filterNot { it.owner == owner && it.setId == setId },
            ),
            outgoing = listOf(GuardianOutgoing(owner, GuardianPayload.Decline(setId, now))),
        )
    }

    /**
     * A release request arrived. The set id, when the contact named one,
     * must be a piece this guardian holds from that contact. The asking
     * identity is recorded with the ask, together with whether it differs
     * from the identity that handed the piece over.
     */
    fun onReleaseRequest(
        state: GuardianSideState,
        from: String,
        fromIdentity: String,
        request: GuardianPayload.ReleaseRequest,
        now: Long,
    ): GuardianResult {
        // Request ids are unique among the retained asks, which replace relies on. Ids trimmed off
        // by the MAX_ASKS cap are no longer seen as duplicates.
        if (state.asks.any { it.requestId == request.requestId }) return ignore(state, "duplicate")
        val piece =
            if (request.setId != null) {
                // A named set id must be held from this same sender.
                state.piece(from, request.setId)
            } else {
                // No set id named: the most recently received piece from
                // this owner answers.
                state.pieces.filter { it.owner == from }.maxByOrNull { it.receivedAt }
            } ?: return ignore(state, "no piece")
        // At most one open ask (AWAITING_CALL or WAITING) per owner and set. A settled ask does
        // not block a new one.
        if (state.asks.any { it.owner == from && it.setId == piece.setId && it.stage in setOf(ReleaseStage.AWAITING_CALL, ReleaseStage.WAITING) }) {
            return ignore(state, "already open")
        }
        // Identity alone says who is asking, never whether it is the contact.
        return GuardianResult(
            state.copy(
                asks =
                    (
                        state.asks +
                            ReleaseAsk(
                                request.requestId,
                                from,
                                piece.setId,
                                fromIdentity,
                                fromIdentity != piece.ownerIdentity,
                                now,
                                ReleaseStage.AWAITING_CALL,
                            )
                    ).takeLast(MAX_ASKS),
            ),
        )
    }

    /**
     * The notice this guardian owes the contact for an ask, or null.
     * Sent ONLY when the contact's CURRENT identity is the identity that
     * handed the piece over.
     */
    fun noticeFor(
        state: GuardianSideState,
        requestId: String,
        ownerCurrentIdentity: String?,
        now: Long,
    ): GuardianOutgoing? {
        // Once the piece has been deleted or revoked, there is nothing to report.
        val ask = state.asks.firstOrNull { it.requestId == requestId } ?: return null
        val piece = state.piece(ask.owner, ask.setId) ?: return null
        // A null current identity, or one that differs from the identity that handed over the
        // piece, gets no notice.
        if (ownerCurrentIdentity == null || ownerCurrentIdentity != piece.ownerIdentity) return null
        return GuardianOutgoing(
            ask.owner,
            GuardianPayload.ReleaseNotice(
                requestId = ask.requestId,
                setId = ask.setId,
                stage = ask.stage,
                newDevice = ask.newDevice,
                releaseAfter = if (ask.stage == ReleaseStage.WAITING) ask.releaseAfter else null,
                sentAt = now,
            ),
        )
    }

    /**
     * The guardian calls and compares the safety number. This is the
     * moment that starts the waiting period, never shorter than the minimum.
     */
    fun confirmCalled(
        state: GuardianSideState,
        requestId: String,
        safetyNumberReverified: Boolean,
        now: Long,
    ): GuardianResult {
        // This throws before any lookup, so an unconfirmed call never changes the state.
        require(safetyNumberReverified) { "Compare the safety number on a call before going on." }
        val ask =
            state.asks.firstOrNull { it.requestId == requestId && it.stage == ReleaseStage.AWAITING_CALL }
                ?: return ignore(state, "not waiting for a call")
        // The wait is floored at MIN_WAIT_MS. With the two-day choice, a call at time 0 gives
        // releaseAfter = 172,800,000.
        return GuardianResult(
            replace(state, ask.with(ReleaseStage.WAITING, now + maxOf(state.waitMs, MIN_WAIT_MS))),
        )
    }

    /**
     * A cancellation arrived. It counts ONLY when it names an open request
     * from this contact and comes from the identity recorded with the piece;
     * settled asks stay settled.
     */
    fun onReleaseCancel(
        state: GuardianSideState,
        from: String,
        fromIdentity: String,
        cancel: GuardianPayload.ReleaseCancel,
    ): GuardianResult {
        val ask =
            state.asks.firstOrNull { it.requestId == cancel.requestId && it.owner == from }
                ?: return ignore(state, "unknown request")
        // CANCELLED, REFUSED and RELEASED are final.
        if (ask.stage != ReleaseStage.AWAITING_CALL && ask.stage != ReleaseStage.WAITING) {
            return ignore(state, "already settled")
        }
        val piece = state.piece(ask.owner, ask.setId) ?: return ignore(state, "no piece")
        // The cancel must come from the identity that handed over the piece, not just from the
        // same contact.
        if (fromIdentity != piece.ownerIdentity) return ignore(state, "not the original device")
        return GuardianResult(replace(state, ask.with(ReleaseStage.CANCELLED)))
    }

    /** The guardian refuses. No piece and no reason ever leave their hands. */
    fun refuse(
        state: GuardianSideState,
        requestId: String,
    ): GuardianResult {
        val ask =
            state.asks.firstOrNull {
                // A refusal is allowed during the wait too, not only before the call.
                it.requestId == requestId && it.stage in setOf(ReleaseStage.AWAITING_CALL, ReleaseStage.WAITING)
            } ?: return ignore(state, "nothing to refuse")
        return GuardianResult(replace(state, ask.with(ReleaseStage.REFUSED)))
    }

    /**
     * Release the piece. Refused while the wait still runs, however many
     * times it is asked: the counter is `releaseAfter` on the stored ask.
     * Released at most once per ask.
     */
    fun release(
        state: GuardianSideState,
        requestId: String,
        now: Long,
    ): GuardianResult {
        // A second call sees RELEASED and returns "not ready", so each ask releases only once.
        val ask = state.asks.firstOrNull { it.requestId == requestId } ?: return ignore(state, "unknown request")
        if (ask.stage != ReleaseStage.WAITING) return ignore(state, "not ready")
        // An ask in WAITING always carries a releaseAfter set by confirmCalled; a missing one
        // counts as Long.MAX_VALUE, so it never passes this check.
        if (now < (ask.releaseAfter ?: Long.MAX_VALUE)) return ignore(state, "still waiting")
        val piece = state.piece(ask.owner, ask.setId) ?: return ignore(state, "no piece")
        return GuardianResult(
            replace(state, ask.with(ReleaseStage.RELEASED)),
            outgoing =
                listOf(
                    GuardianOutgoing(
                        ask.owner,
                        GuardianPayload.Release(
                            requestId = ask.requestId,
                            setId = piece.setId,
                            scheme = piece.scheme,
                            schemeVersion = piece.schemeVersion,
                            index = piece.index,
                            threshold = piece.threshold,
                            count = piece.count,
                            share = piece.share.copyOf(),
                            sentAt = now,
                        ),
                    ),
                ),
        )
    }

    /**
     * This swaps in the ask with the same requestId. Order and all other asks stay unchanged.
     */
    private fun replace(
        state: GuardianSideState,
        ask: ReleaseAsk,
    ): GuardianSideState =
        state.copy(asks = state.asks.map { if (it.requestId == ask.requestId) ask else it })

    /**
     * The state is returned unchanged, with no outgoing messages and only a reason.
     */
    private fun ignore(
        state: GuardianSideState,
        why: String,
    ): GuardianResult = GuardianResult(state, ignored = why)
}
