/*
 * Deletes the named media file, with any exception captured in the Result.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import java.io.File

internal suspend fun removeChatMedia(context: Context, media: String): Result<Boolean> =
    runCatching { File(ChatExtrasStore.mediaDir(context), media).delete() }
