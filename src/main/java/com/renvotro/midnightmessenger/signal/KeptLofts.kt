package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Which messages are already kept, as last read for the current account.
 * Set via [record] / [tried]; re-read through [SignalMessaging.operatorStatus].
 */
object KeptLofts {

    /** Re-read five minutes after the last try. */
    const val REFRESH_MS = 300_000L

    /** Keys (chat|from|sentAt) already kept. Empty when nothing is known. */
    private val flow = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = flow.asStateFlow()

    /** The account this set was read for, and when. */
    @Volatile
    private var last: Read? = null

    private class Read(val accountId: String, val ids: Set<String>, val at: Long)

    fun record(accountId: String?, ids: Set<String>, now: Long = System.currentTimeMillis()) {
        /**
         * With no account nothing is held, so the flow empties too.
         */
        if (accountId == null) return clear()
        last = Read(accountId, ids, now)
        flow.value = ids
    }

    /** A read failed for this account. Keep whatever was held, but timestamp the attempt. */
    fun tried(accountId: String?, now: Long = System.currentTimeMillis()) {
        // Read the volatile field once so every check below sees the same Read.
        val cur = last
        when {
            // Same account: keep the held set, only remember that we tried.
            accountId != null && cur != null && cur.accountId == accountId ->
                last = Read(accountId, cur.ids, now)
            // Nothing held for this account.
            else -> record(accountId, emptySet(), now)
        }
    }

    /** Should [refreshIfStale] read again now? */
    fun stale(accountId: String?, now: Long = System.currentTimeMillis()): Boolean {
        // With nothing held, a read is due only when there is an account to read for.
        val cur = last ?: return accountId != null
        // A set read for a different account is dropped at once.
        if (cur.accountId != accountId) {
            // Checking has a side effect: another account's set is cleared here.
            clear()
            return accountId != null
        }
        // For example, a try at 1,000 becomes stale from 301,000.
        return now - cur.at >= REFRESH_MS
    }

    /** Drop everything. */
    fun clear() {
        last = null
        flow.value = emptySet()
    }

    /**
     * Read again if the held set is stale for the current account; a no-op otherwise.
     */
    suspend fun refreshIfStale() {
        if (!stale(SignalMessaging.myAccountId())) return
        SignalMessaging.operatorStatus()
    }
}
