/*
 * Saves an empty id list as the community order.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

suspend fun saveEmptyCommunityOrder(context: Context) {
    CommunityOrderStore.save(context, emptyList())
}
