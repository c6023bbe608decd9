/*
 * Fetches a user's entry through the open account's founding lookup on the IO dispatcher, then
 * caches its tier, badge and certifications in the shared maps and returns the badge with the
 * certifications.
 */
package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.TierTrust

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignalMessaging.attestationsOf(username: String): Pair<String?, List<String>> =
    withContext(Dispatchers.IO) {
        val lookup =
            runCatching {
                val account = account
                val founding = account?.founding
                // A missing account or founding gives a successful null, not a failure, so empty
                // marks are still cached.
                if (account == null || founding == null) null else founding.lookup(username)
            }
        // A failed lookup or a closed account leaves the cached marks untouched.
        if (lookup.isFailure || account == null) return@withContext null to emptyList()
        val entry = lookup.getOrNull()
        val tier = entry?.let { TierTrust.trusted(it.tier, it.accountId) }
        // A missing entry, or a null from TierTrust.trusted, is stored as tier 0.
        tierMarks[username] = tier ?: 0
        val marks = (entry?.badge to (entry?.certifications ?: emptyList()))
        attestations[username] = marks
        badges[username] = marks.first ?: ""
        marks
    }
