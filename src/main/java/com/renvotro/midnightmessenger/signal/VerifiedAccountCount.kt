/*
 * Counts distinct inbox accounts that are verified, returning 0 if anything throws.
 */
package com.renvotro.midnightmessenger.signal

fun verifiedAccountCount(): Int =
    runCatching {
        val ids = SignalMessaging.inbox().map { it.first.accountId }.distinct()
        ids.count { capId -> SignalMessaging.isVerified(capId) }
    }.getOrDefault(0)
