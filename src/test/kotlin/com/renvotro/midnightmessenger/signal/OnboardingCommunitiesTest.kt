/*
 * Runs cards, initialSelection, toggle and toJoin in turn, each step taking the previous step's
 * output. The input is four official rooms ordered 1 to 4, with travel as the only pick.
 */
package com.renvotro.midnightmessenger.signal

import org.junit.Assert.assertEquals
import org.junit.Test

/** Picking communities at setup: help always joins, picks rank their rooms first, 18+ rooms never join from here. */
class OnboardingCommunitiesTest {
    private fun room(handle: String, category: String?, order: Int, gate: String? = null) =
        DirectoryCommunity(handle, handle, handle, "", official = true, order = order, category = category, ageGate = gate)

    @Test
    fun helpJoinsPicksRankFirstAdultRoomsStayOut() {
        val rooms = listOf(room("singles", "singles", 1), room("builders", "builders", 2), room("trips", "travel", 3), room("help", "help", 4))
        val cards = OnboardingCommunities.cards(rooms, listOf("travel"), null, verifiedAdult = false)
        // Help leads, the picked travel room comes next, and the rest follow. Singles comes last
        // and locked while verifiedAdult is false.
        assertEquals(listOf("help", "trips", "builders", "singles"), cards.map { it.community.handle })
        assertEquals(true, cards.last().locked)
        var selection = OnboardingCommunities.initialSelection(cards)
        assertEquals(setOf("help"), selection)
        // Every card is toggled once from the initial selection of just help.
        cards.forEach { selection = OnboardingCommunities.toggle(selection, it) }
        // Even with "singles" forced into the selection, toJoin leaves the locked card out and
        // keeps card order.
        assertEquals(listOf("help", "trips", "builders"), OnboardingCommunities.toJoin(cards, selection + "singles").map { it.handle })
        // With verifiedAdult true the same last card is unlocked.
        assertEquals(false, OnboardingCommunities.cards(rooms, emptyList(), null, verifiedAdult = true).last().locked)
    }
}
