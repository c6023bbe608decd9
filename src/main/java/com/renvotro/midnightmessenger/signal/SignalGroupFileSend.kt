package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import kotlin.coroutines.cancellation.CancellationException

/** Sends a prepared file into a group, returning the message to show on failure. */
internal class SignalGroupFileSend(
    val app: Context,
    val groupId: String,
    val media: PreparedMedia,
    val caption: String?,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        // Any Exception other than cancellation becomes the generic file-failure string. Otherwise the send's own result
        // passes through.
        return try {
            SignalMessaging.sendGroupMedia(
                context = app,
                groupId = groupId,
                media = media,
                caption = caption,
                name = null,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            app.getString(R.string.comm_file_send_failed)
        }
    }
}
