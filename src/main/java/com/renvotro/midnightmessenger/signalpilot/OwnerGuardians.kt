package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom

/**
 * Owner-side guardian set flow: every step takes the current state and returns
 * the new state plus the payloads to send. `now` is always a parameter.
 */
object OwnerGuardians {

    const val MAX_INVITED = 8  // cap on how many non-declined helpers can be asked

    /** New draft set. Name the helpers via `invite` before `distribute`. */
    fun start(random: SecureRandom = SecureRandom()) =
        OwnerGuardianState(setId = GuardianPayload.newId(random))

    /** Ask `contact`. Rejects inviting a stranger or someone unverified, and
        anyone already asked who hasn't declined. */
    fun invite(
        state: OwnerGuardianState,
        contact: String,
        accepted: Boolean,
        safetyNumberVerified: Boolean,
        note: String?,
        now: Long,
    ): OwnerResult {
        AccountId.requireValid(contact)
        require(accepted) { "Only people you already chat with can be helpers." }
        require(safetyNumberVerified) {
            "Verify this person's safety number first: a helper's identity has to be certain."
        }
        // A helper who declined may be asked again; their old slot is replaced below.
        state.slot(contact)?.let {
            require(it.status == GuardianStatus.DECLINED) { "Already asked." }
        }
        val activeCount = state.guardians.count { it.status != GuardianStatus.DECLINED }
        // Counted before adding, so at most eight non-declined helpers remain after an invite.
        require(activeCount < MAX_INVITED) { "Too many people asked." }

        // n is the non-declined helper count coerced into 3..5; the threshold stays in 2..n.
        val updated = (state.guardians.filterNot { it.accountId == contact } +
            GuardianSlot(contact, GuardianStatus.INVITED, changedAt = now))
        val respondents = updated.count { it.status != GuardianStatus.DECLINED }
        // With 1 non-declined helper n is 3 and the default threshold 3 gives m = 3; with 7
        // helpers n caps at 5.
        val n = respondents.coerceIn(3, 5)
        val m = state.threshold.coerceIn(2, n)
        return OwnerResult(
            state = state.copy(guardians = updated),
            outgoing = listOf(GuardianOutgoing(
                to = contact,
                payload = GuardianPayload.Invite(state.setId, m, n, note, now)
            ))
        )
    }

    /** Helper answered: an `Accept`/`Decline` carrying a different `setId` is
        ignored; only an `INVITED` slot can accept, and a declined slot
        can't decline again. */
    fun onAnswer(state: OwnerGuardianState, from: String, payload: GuardianPayload, now: Long): OwnerResult {
        // Answers from accounts never asked leave the state unchanged and send nothing.
        val slot = state.slot(from) ?: return OwnerResult(state)
        val accepted = payload is GuardianPayload.Accept
        val declined = payload is GuardianPayload.Decline
        val setId = when {
            accepted -> (payload as GuardianPayload.Accept).setId
            declined -> (payload as GuardianPayload.Decline).setId
            else -> return OwnerResult(state)
        }
        // Answers carrying a retired or foreign set id are dropped here.
        if (setId != state.setId) return OwnerResult(state)
        val updated = when {
            accepted && slot.status == GuardianStatus.INVITED ->
                slot.copy(status = GuardianStatus.ACCEPTED, changedAt = now)
            // Declining after accepting or holding a piece clears that slot's share index.
            declined && slot.status != GuardianStatus.DECLINED ->
                slot.copy(status = GuardianStatus.DECLINED, index = null, changedAt = now)
            else -> return OwnerResult(state)
        }
        val guardians = state.guardians.map { if (it.accountId == from) updated else it }
        return OwnerResult(state.copy(guardians = guardians))
    }

    /** Send one piece of `secret` to each chosen helper; every one of them must
        have accepted. `sharing` splits the secret into `chosen.size` pieces of
        which `threshold` are needed to put it back together. */
    fun distribute(
        state: OwnerGuardianState,
        chosen: List<String>,
        threshold: Int,
        secret: ByteArray,
        sharing: SecretSharing,
        now: Long,
    ): OwnerResult {
        // Each set id is distributed once; rotate draws a new id for the next split.
        require(!state.distributed) { "This set was already sent; rotate to change it." }
        require(chosen.distinct().size == chosen.size) { "duplicate helper" }
        // Checks the threshold against the helper count before any splitting happens.
        GuardianPayload.requireShape(threshold, chosen.size)
        chosen.forEach { id ->
            require(state.slot(id)?.status == GuardianStatus.ACCEPTED) {
                "Every helper has to accept first."
            }
        }
        val pieces = sharing.split(secret, threshold, chosen.size)
        // Indices must be exactly 1..n, so after sorting, position i holds index i + 1.
        require(pieces.size == chosen.size && pieces.map { it.index }.toSet() ==
            (1..chosen.size).toSet()) { "secret sharing returned a malformed split" }

        // Pieces sorted by index: the i-th chosen helper gets the i-th piece.
        val shufflePerm = pieces.sortedBy { it.index }
        val outgoing = chosen.mapIndexed { i, id ->
            GuardianOutgoing(id, GuardianPayload.Share(
                setId = state.setId,
                scheme = sharing.schemeId,
                schemeVersion = sharing.schemeVersion,
                index = shufflePerm[i].index,
                threshold = threshold,
                count = chosen.size,
                share = shufflePerm[i].bytes,
                sentAt = now,
            ))
        }
        // Helpers not chosen keep their current status and share index.
        val guardians = state.guardians.map { s ->
            val i = chosen.indexOf(s.accountId)
            if (i >= 0) s.copy(
                status = GuardianStatus.HOLDS_PIECE,
                index = shufflePerm[i].index,
                changedAt = now,
            ) else s
        }
        return OwnerResult(
            state.copy(threshold = threshold, count = chosen.size, guardians = guardians),
            outgoing,
        )
    }

    /** Rotate to a brand-new set (id drawn from `random`) that EXCLUDES `remove`.
        The old set is REVOKED on every helper holding a piece and on every
        removed helper who hasn't declined. Returns the fresh accept-phase state
        plus the revoke notices. */
    fun rotate(
        state: OwnerGuardianState,
        remove: Set<String> = emptySet(),
        now: Long,
        random: SecureRandom = SecureRandom(),
    ): OwnerResult {
        // Revoke targets are taken from the old slots, before removed and declined helpers are
        // dropped.
        val outgoing = state.guardians
            .filter { it.status == GuardianStatus.HOLDS_PIECE || (it.accountId in remove && it.status != GuardianStatus.DECLINED) }
            .map { GuardianOutgoing(it.accountId, GuardianPayload.Revoke(state.setId, now)) }
        val guardians = state.guardians
            .filterNot { it.accountId in remove || it.status == GuardianStatus.DECLINED }
            .map {
                // Former holders drop back to ACCEPTED, so they can receive a piece of the new set
                // without accepting again.
                if (it.status == GuardianStatus.HOLDS_PIECE)
                    it.copy(status = GuardianStatus.ACCEPTED, index = null, changedAt = now)
                else it
            }
        // Only ACCEPTED slots carry over, so pending invites are dropped, and retired ids are
        // capped at 20 with the oldest lost.
        return OwnerResult(
            state = OwnerGuardianState(
                setId = GuardianPayload.newId(random),
                threshold = state.threshold,
                count = 0,
                guardians = guardians.filter { it.status == GuardianStatus.ACCEPTED },
                // Keep the last 20 retired set ids.
                retiredSetIds = (state.retiredSetIds + state.setId).takeLast(20),
            ),
            outgoing = outgoing,
        )
    }
}
