/*
 * Deletes a scheduled message's media file from the media directory, with any exception captured
 * in the Result.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import java.io.File

internal suspend fun deleteSentChatMedia(context: Context, m: ScheduledMessage): Result<Boolean> =
    runCatching { File(ChatExtrasStore.mediaDir(context), m.mediaFile).delete() }
