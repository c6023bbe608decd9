/*
 * Passes the given community id list unchanged to the order store's save.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

suspend fun saveCommunityOrder(
    context: Context,
    ids: List<String>
) {
    CommunityOrderStore.save(
        context,
        ids
    )
}
