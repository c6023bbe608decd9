package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Whether the founding record reports a password state; false when there is
 * no account or the check fails.
 */
internal suspend fun passwordsOffered(): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        // Any non-null answer counts, so a reported false still yields true.
        SignalMessaging.account?.founding?.passwordSet() != null
    }.getOrElse { false }
}
