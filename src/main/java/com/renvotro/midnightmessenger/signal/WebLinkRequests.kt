package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.GroupInviteLink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One-shot requests for the UI to open a resolved web link. Each request is paired with
 * [System.nanoTime] so that opening the same link twice produces two distinct emissions.
 */
object WebLinkRequests {
    private val mut = MutableStateFlow<Pair<WebLinks.Target, Long>?>(null)
    val request: StateFlow<Pair<WebLinks.Target, Long>?> = mut

    /**
     * StateFlow drops a value equal to the current one, so the nanoTime stamp lets an identical
     * target emit again.
     */
    fun open(target: WebLinks.Target) { mut.value = target to System.nanoTime() }
    /**
     * Clearing to null keeps a collector that starts later from replaying a request that was
     * already handled.
     */
    fun consume() { mut.value = null }

    /** One-shot request to open a community by its handle. */
    private val communityMut = MutableStateFlow<Pair<String, Long>?>(null)
    val communityRequest: StateFlow<Pair<String, Long>?> = communityMut

    fun openCommunity(handle: String) { communityMut.value = handle to System.nanoTime() }
    fun consumeCommunity() { communityMut.value = null }

    /** The parsed Loft cell currently waiting to be taken. */
    private val loftMut = MutableStateFlow<MidnightSelectLinks.CellActivation?>(null)
    val loftRequest: StateFlow<MidnightSelectLinks.CellActivation?> = loftMut

    fun openLoft(activation: MidnightSelectLinks.CellActivation) { loftMut.value = activation }
    /**
     * Reads and clears the pending cell in one call, so a second call returns null until openLoft
     * runs again.
     */
    fun takeLoft(): MidnightSelectLinks.CellActivation? = loftMut.value.also { loftMut.value = null }

    /** The pending group invite link. One pending link only: a newer one replaces an older one. */
    private val groupInviteMut = MutableStateFlow<GroupInviteLink.Parts?>(null)
    val groupInviteRequest: StateFlow<GroupInviteLink.Parts?> = groupInviteMut

    /**
     * Replaces any pending invite; only the latest is kept.
     */
    fun openGroupInvite(parts: GroupInviteLink.Parts) { groupInviteMut.value = parts }
    fun closeGroupInvite() { groupInviteMut.value = null }
}
