package com.renvotro.midnightmessenger.signalpilot

/**
 * Connects the guardian state machines to a live account. All guardian
 * traffic goes out through [SignalAccount.sendGuardian], and share bytes,
 * outbound and inbound, are wiped here once they have been handed over.
 */
class GuardianRecoveryHub(
    private val account: SignalAccount,
    private val store: GuardianStore?,
    private val sharing: SecretSharing,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : SignalAccount.GuardianInbox {

    // ------------- persisted state -------------

    @get:Synchronized var owner: OwnerGuardianState; private set
    @get:Synchronized var side: GuardianSideState; private set

    init {
        // A load that fails falls back to a fresh state instead of failing the constructor. A null
        // store means nothing is ever persisted.
        owner = store?.let { runCatching { it.loadOwner() }.getOrNull() }
            ?: OwnerGuardians.start()
        side = store?.let { runCatching { it.loadGuardianSide() }.getOrNull() }
            ?: GuardianSideState()
    }

    /**
     * Never persisted: the collection lives only in memory, and is wiped
     * when cancelled or replaced.
     */
    @get:Synchronized var collector: RecoveryCollectorState? = null
        private set

    // ------------- answered-required reporting -------------

    class Sent(val reached: List<String>, val failed: List<String>)

    /** Why the last inbound message or step was ignored; null if it was handled. */
    @Volatile var lastIgnored: String? = null
        // This is written inside synchronized methods; @Volatile lets callers read it without
        // taking the lock.
        private set

    /**
     * How many new release requests have arrived since this was last read.
     * Read-and-reset by [takeReleaseRequestAlerts].
     */
    private var newReleaseRequests = 0

    @Synchronized
    fun takeReleaseRequestAlerts(): Int {
        // The value is read and zeroed under one lock, so each arrival is reported exactly once.
        val n = newReleaseRequests
        newReleaseRequests = 0
        return n
    }

    /**
     * How many new open release notices, for requests that are neither this
     * phone's own collection nor cancelled by it, have arrived since this
     * was last read. Read-and-reset by [takeReleaseNoticeAlerts].
     */
    private var newReleaseNotices = 0

    @Synchronized
    fun takeReleaseNoticeAlerts(): Int {
        val n = newReleaseNotices
        newReleaseNotices = 0
        return n
    }

    /**
     * A release notice as received, stamped with [receivedAt]. Kept in
     * memory only, like [collector].
     */
    class ReleaseNoticeSeen(
        val from: String, val requestId: String, val setId: String,
        val stage: ReleaseStage, val newDevice: Boolean,
        val releaseAfter: Long?, val receivedAt: Long, val mine: Boolean,
        val cancelledByMe: Boolean = false,
    )

    @get:Synchronized var releaseNotices: List<ReleaseNoticeSeen> = emptyList()
        private set

    /**
     * Request ids, other than this phone's own collection's, that are still
     * open as far as this phone has heard and were not cancelled from here.
     */
    @Synchronized
    fun openForeignRequests(): List<String> = releaseNotices
        .filter { !it.mine && !it.cancelledByMe && it.stage in OPEN_STAGES }
        .map { it.requestId }.distinct()

    /**
     * Requests cancelled everywhere from this phone, bounded to the
     * [MAX_NOTICES] most recent.
     */
    private val cancelledRequests = LinkedHashSet<String>()

    /**
     * Sends each message, sorting recipients into reached (sealed) and
     * failed, and wipes the outbound share bytes.
     */
    private fun sendAll(outgoing: List<GuardianOutgoing>): Sent {
        val reached = ArrayList<String>()
        val failed = ArrayList<String>()
        for (o in outgoing) {
            // A thrown send becomes null and lands in failed. Only a Sealed result counts as
            // reached.
            val r = runCatching { account.sendGuardian(o.to, o.payload) }
                .getOrDefault(null)  // a failed send is reported, not thrown
            (if (r is EncryptResult.Sealed) reached else failed).add(o.to)
            // Wipe the outbound share copies the seam received.
            (o.payload as? GuardianPayload.Share)?.share?.fill(0)
            (o.payload as? GuardianPayload.Release)?.share?.fill(0)
        }
        return Sent(reached, failed)
    }

    // Saves are not wrapped, so a throwing store propagates out of the caller.
    private fun persistOwner() = store?.saveOwner(owner)
    private fun persistSide() = store?.saveGuardianSide(side)

    // ------------- owner: consent + distribution -------------

    @Synchronized
    fun invite(contact: String, note: String? = null): Sent {
        val r = OwnerGuardians.invite(
            owner, contact, account.isAccepted(contact), account.isVerified(contact), note, clock(),
        )
        // State is saved before anything is sent. If the save throws, nothing goes out; a failed
        // send never rolls the state back.
        owner = r.state
        persistOwner()
        return sendAll(r.outgoing)
    }

    /**
     * Split [secret] among [chosen] (all must hold verified safety numbers)
     * and seal every piece over its verified session. The secret's caller
     * owns and zeroizes it; the seam wipes the outbound copies.
     */
    @Synchronized
    fun distribute(chosen: List<String>, threshold: Int, secret: ByteArray): Sent {
        for (c in chosen) {
            // Every recipient is checked before splitting. One unverified contact throws before
            // any state changes or anything is sent.
            require(account.isVerified(c)) { "Verify this person's safety number first." }
        }
        val r = OwnerGuardians.distribute(owner, chosen, threshold, secret, sharing, clock())
        owner = r.state
        persistOwner()
        return sendAll(r.outgoing)
    }

    @Synchronized
    fun rotate(remove: Set<String> = emptySet()): Sent {
        val r = OwnerGuardians.rotate(owner, remove, clock())
        owner = r.state
        persistOwner()
        return sendAll(r.outgoing)
    }

    // ------------- guardian: consent -------------

    @Synchronized
    fun acceptInvite(fromOwner: String): Sent = guardianStep(GuardianSide.accept(side, fromOwner, clock()))

    @Synchronized
    fun declineInvite(fromOwner: String): Sent = guardianStep(GuardianSide.decline(side, fromOwner, clock()))

    /** Wipes this guardian's piece of [fromOwner]'s set [setId]. */
    @Synchronized
    fun deletePiece(fromOwner: String, setId: String): Sent =
        guardianStep(GuardianSide.deletePiece(side, fromOwner, setId, clock()))

    // ------------- guardian: the release gate -------------

    /**
     * Records the call for [requestId] and, if the step was not ignored,
     * sends the owner a notice about it.
     */
    @Synchronized
    fun confirmCalled(requestId: String, safetyNumberReverified: Boolean): Sent =
        guardianStep(GuardianSide.confirmCalled(side, requestId, safetyNumberReverified, clock()))
            .also { if (lastIgnored == null) notifyOwner(requestId) }

    @Synchronized
    fun refuse(requestId: String): Sent = guardianStep(GuardianSide.refuse(side, requestId))

    /** Releases this guardian's piece for [requestId]. */
    @Synchronized
    fun release(requestId: String): Sent = guardianStep(GuardianSide.release(side, requestId, clock()))

    @Synchronized
    fun setWait(waitMs: Long) {
        side = GuardianSide.setWait(side, waitMs)
        persistSide()
    }

    // ------------- owner: recovery collection -------------

    /**
     * Start collecting from [helpers], all of which must hold verified
     * safety numbers. A collection already in progress is wiped first.
     */
    @Synchronized
    fun startRecovery(helpers: List<String>, setId: String? = null): Sent {
        for (h in helpers) {
            require(account.isVerified(h)) { "Verify your helpers' safety numbers first." }
        }
        // The old collection's shares are wiped before the new one replaces it.
        collector?.let { RecoveryCollector.wipe(it) }
        val r = RecoveryCollector.start(helpers, setId, clock())
        collector = r.state
        return sendAll(r.outgoing)
    }

    /** The secret once k agree; null until then (or if not collecting). */
    @Synchronized
    fun combine(): ByteArray? {
        val c = collector ?: return null
        val secret = RecoveryCollector.combine(c, sharing) ?: return null
        // The collection is dropped only once a secret comes back. A null result leaves it
        // collecting. The caller owns the returned bytes.
        collector = null
        return secret
    }

    @Synchronized
    fun cancelRecovery() {
        collector?.let { RecoveryCollector.wipe(it) }
        collector = null
    }

    /** Cancels [requestId] with the single [guardian]. */
    @Synchronized
    fun cancelRelease(guardian: String, requestId: String): Sent =
        sendAll(listOf(GuardianOutgoing(guardian,
            GuardianPayload.ReleaseCancel(requestId, clock()))))

    /**
     * Cancels [requestId] with every holder of the current set and every
     * helper that sent a notice for it, and marks those notices as
     * cancelled by me.
     */
    @Synchronized
    fun cancelReleaseEverywhere(requestId: String): Sent {
        // The id is checked before cancelledRequests or any notice is touched.
        GuardianPayload.requireId(requestId)
        // Holders and notice senders can overlap, so distinct() sends each account a single
        // cancel.
        val targets = (owner.holders.map { it.accountId } +
            releaseNotices.filter { it.requestId == requestId }.map { it.from }).distinct()
        // One timestamp is shared by every cancel in this batch.
        val at = clock()
        cancelledRequests.add(requestId)
        // LinkedHashSet keeps insertion order, so first() is the oldest id. Adding a 33rd distinct
        // id evicts the oldest one. Re-adding an id already present does not move it.
        while (cancelledRequests.size > MAX_NOTICES) cancelledRequests.remove(cancelledRequests.first())
        releaseNotices = releaseNotices.map {
            if (it.requestId == requestId) copyNotice(it, cancelledByMe = true) else it
        }
        return sendAll(targets.map { GuardianOutgoing(it,
            GuardianPayload.ReleaseCancel(requestId, at)) })
    }

    private fun copyNotice(n: ReleaseNoticeSeen, cancelledByMe: Boolean) = ReleaseNoticeSeen(
        n.from, n.requestId, n.setId, n.stage, n.newDevice, n.releaseAfter, n.receivedAt, n.mine, cancelledByMe,
    )

    private fun onReleaseNotice(from: String, p: GuardianPayload.ReleaseNotice, at: Long) {
        val slot = owner.slot(from)
        // A null slot (a sender who is not a holder) also fails this test.
        if (slot?.status != GuardianStatus.HOLDS_PIECE) { lastIgnored = "not a helper holding a piece"; return }
        if (p.setId != owner.setId) { lastIgnored = "not the current set"; return }
        // With no collection running, nothing is marked mine.
        val mine = collector?.requestId == p.requestId
        val notice = ReleaseNoticeSeen(
            from, p.requestId, p.setId, p.stage, p.newDevice, p.releaseAfter, at, mine,
            cancelledByMe = p.requestId in cancelledRequests,
        )
        val existing = releaseNotices.firstOrNull { it.from == from && it.requestId == p.requestId }
        // This is checked before the replacement, so only the first notice for a request from any
        // helper counts as new.
        val newRequest = releaseNotices.none { it.requestId == p.requestId }
        // There is one notice per sender and request. A repeat replaces the old one and moves it
        // to the end, so takeLast keeps the 32 most recently received.
        val kept = (if (existing != null) releaseNotices - existing else releaseNotices) + notice
        releaseNotices = kept.takeLast(MAX_NOTICES)
        lastIgnored = null
        // Count a request only on its first notice, and not for this phone's
        // own collection, a request cancelled from here, or a closed stage.
        if (newRequest && !mine && !notice.cancelledByMe && p.stage in OPEN_STAGES) newReleaseNotices++
    }

    companion object {
        const val MAX_NOTICES = 32

        /** Stages in which a release request is still open. */
        private val OPEN_STAGES = setOf(ReleaseStage.AWAITING_CALL, ReleaseStage.WAITING)
    }

    /** Sends the owner of this phone's ask [requestId] a notice about it, if there is one. */
    private fun notifyOwner(requestId: String) {
        val ask = side.asks.find { it.requestId == requestId } ?: return
        // If the fingerprint lookup throws, the notice is still built with a null fingerprint.
        val fp = runCatching { account.identityFingerprint(ask.owner) }.getOrNull()
        // noticeFor may yield nothing, in which case no message is sent.
        sendAll(listOf(GuardianSide.noticeFor(side, requestId, fp, clock()))
            .filterNotNull())
    }

    private fun guardianStep(r: GuardianResult): Sent {
        lastIgnored = r.ignored
        // The store is written only when the step actually changed the state.
        if (r.state != side) { side = r.state; persistSide() }
        return sendAll(r.outgoing)
    }

    /** Applies an inbound step without sending anything. */
    private fun guardianIn(r: GuardianResult) {
        lastIgnored = r.ignored
        if (r.state != side) { side = r.state; persistSide() }
    }

    // ------------- SignalAccount.GuardianInbox -------------

    @Synchronized
    override fun onGuardian(from: String, fromIdentity: String, payload: GuardianPayload) {
        val at = clock()
        when (payload) {
            is GuardianPayload.Invite ->
                guardianIn(GuardianSide.onInvite(side, from, payload, at))
            is GuardianPayload.Share -> {
                val r = GuardianSide.onShare(side, from, fromIdentity, payload, at)
                // The share bytes are wiped only after onShare has run, so it can take what it
                // keeps first. They are wiped whether the share was accepted or ignored.
                guardianIn(r) // wipe regardless — local payload bytes
                payload.share.fill(0)
            }
            is GuardianPayload.Revoke ->
                guardianIn(GuardianSide.onRevoke(side, from, payload))
            is GuardianPayload.ReleaseCancel ->
                guardianIn(GuardianSide.onReleaseCancel(side, from, fromIdentity, payload))
            is GuardianPayload.ReleaseRequest -> {
                val r = GuardianSide.onReleaseRequest(side, from, fromIdentity, payload, at)
                guardianIn(r)
                // A request that was not ignored is counted for the alert
                // and its owner gets a notice.
                if (r.ignored == null) {
                    // This runs under the same lock as takeReleaseRequestAlerts, so no increment
                    // is lost in the read-and-reset.
                    newReleaseRequests++
                    notifyOwner(payload.requestId)
                    lastIgnored = null
                }
            }
            is GuardianPayload.ReleaseNotice -> onReleaseNotice(from, payload, at)
            is GuardianPayload.Accept, is GuardianPayload.Decline -> {
                val r = OwnerGuardians.onAnswer(owner, from, payload, at)
                // An answer that leaves the owner state unchanged is reported as ignored and not
                // saved.
                lastIgnored = if (r.state == owner) "ignored answer" else null
                if (r.state != owner) { owner = r.state; persistOwner() }
            }
            is GuardianPayload.Release -> {
                val c = collector
                if (c == null) {
                    lastIgnored = "no recovery in progress"
                    // A release with no collection running is still wiped before it is dropped.
                    payload.share.fill(0)
                } else {
                    val r = RecoveryCollector.onRelease(c, from, payload, sharing)
                    // The share is wiped after onRelease has taken what it needs. An ignored
                    // release is wiped too.
                    payload.share.fill(0)
                    lastIgnored = r.ignored
                    collector = r.state
                }
            }
        }
    }
}
