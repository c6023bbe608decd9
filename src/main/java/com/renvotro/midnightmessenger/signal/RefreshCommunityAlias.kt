/*
 * Fetches a new alias for the group on the IO dispatcher, storing it or flagging failure when the
 * change threw.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshCommunityAlias(
    groupId: String,
    alias: MutableState<String?>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val fresh = withContext(Dispatchers.IO) { changeAliasOrNull(groupId) }
    if (fresh != null) alias.value = fresh else failed.value = true
    // Busy clears in both cases.
    busy.value = false
}
