/*
 * Keeps track of age-gated communities by caching their directory ids and handles in shared
 * preferences. isAdult answers from that cache, or from the group's minimum-age rule. refresh
 * searches the directory for the group's handle when it is not yet known as adult, and passes any
 * matches to remember.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.AdultMediaPolicy
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

object AdultCommunities {
    private const val PREFS = "adult_communities"
    private const val KEY = "known"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun known(context: Context): Set<String> = runCatching {
        prefs(context).getStringSet(KEY, emptySet()).orEmpty().toSet()
    }.getOrDefault(emptySet())

    fun remember(context: Context, listings: List<DirectoryCommunity>) {
        val keys = listings
            .filter { AdultMediaPolicy.isAdultCommunity(it.ageGate, null) }
            .flatMap { listOf("id:${it.id}", "handle:${it.handle}") }
        if (keys.isEmpty()) return
        val current = known(context)
        // Skips the write when every key is already stored.
        if (current.containsAll(keys)) return
        runCatching {
            // Stored keys come first in the merged set, so once 500 are held, newly found keys are
            // not kept.
            prefs(context).edit().putStringSet(KEY, (current + keys).take(500).toSet()).apply()
        }
    }

    /**
     * False for a null group or one without a community; handles are matched in lowercase.
     */
    fun isAdult(context: Context, group: ChatGroup?): Boolean = group?.community?.let { community ->
        val keys = known(context)
        "id:${group.id}" in keys || "handle:${community.handle.lowercase()}" in keys ||
            AdultMediaPolicy.isAdultCommunity(null, SignalMessaging.communityRules(group.id).minAge)
    } ?: false

    suspend fun refresh(context: Context, group: ChatGroup?) {
        val community = group?.community ?: return
        if (isAdult(context, group)) return
        // A failed search gives an empty list, so nothing is remembered.
        val listings = CommunityDirectoryApi.search(community.handle, null, 0).getOrNull()
            ?.results.orEmpty()
            .filter { it.id == group.id || it.handle == community.handle.lowercase() }
        remember(context, listings)
    }
}
