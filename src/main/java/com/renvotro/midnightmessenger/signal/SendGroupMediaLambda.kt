/*
 * Holds a context and group id so a single call sends prepared media to that group.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

class SendGroupMediaLambda(
    private val context: Context,
    private val groupId: String,
) {
    suspend fun invoke(media: PreparedMedia): String? =
        SignalMessaging.sendGroupMedia(context, groupId, media, null, 86400)
}
