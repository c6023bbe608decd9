/*
 * Schedules a message for a later send. Any attachment is saved first as a JSON record with Base64
 * fields, and then a ScheduledMessage pointing to that file is added to the store's queue. Media
 * is checked before anything is written. If the write fails, false is returned and the queue is
 * left untouched. If the queue update fails, the saved media file is deleted. The result tells
 * whether the message was queued.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.Base64
import com.renvotro.midnightmessenger.signalpilot.FileMessages
import java.io.File
import java.util.UUID
import org.json.JSONObject

internal suspend fun scheduleChatExtra(
    photo: PreparedMedia?,
    context: Context,
    conversationId: String,
    text: String,
    sendAt: Long,
    repeat: Repeat?,
    first: Long,
): Boolean {
    // Media larger than 11 MiB is rejected.
    if (photo != null && (!FileMessages.isSendable(photo.mime) || photo.bytes.size > 11534336)) {
        return false
    }
    val mediaName = photo?.let { ScheduledQueue.newMediaFileName() }
    if (photo != null && mediaName != null) {
        val stored = runCatching {
            ChatExtrasStore.mediaDir(context).mkdirs()
            // putOpt leaves out thumb, duration and name when they are null.
            ChatExtrasStore.write(
                context,
                "scheduled-media/$mediaName",
                JSONObject()
                    .put("mime", photo.mime)
                    .put("bytes", Base64.encodeToString(photo.bytes, Base64.NO_WRAP))
                    .putOpt(
                        "thumb",
                        photo.thumbnailJpeg?.let {
                            Base64.encodeToString(it, Base64.NO_WRAP)
                        },
                    )
                    .putOpt("duration", photo.durationMs)
                    .putOpt("name", photo.name)
                    .toString(),
            )
        }
        if (stored.isFailure) return false
    }
    // Repeat is kept only for messages without media, and add also receives the current time.
    val ok = ChatExtrasStore.updateQueue(context) { queue ->
        queue.add(
            ScheduledMessage(
                id = UUID.randomUUID().toString(),
                conversationId = conversationId,
                text = text,
                sendAt = sendAt,
                mediaFile = mediaName,
                mime = photo?.mime,
                repeat = if (photo == null) repeat else null,
                first = first,
            ),
            System.currentTimeMillis(),
        )
    }
    if (!ok && mediaName != null) {
        runCatching { File(ChatExtrasStore.mediaDir(context), mediaName).delete() }
    }
    return ok
}
