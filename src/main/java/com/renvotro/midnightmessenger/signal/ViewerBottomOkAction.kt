/*
 * When invoked, saves the given entry through saveToGallery and returns that call's Boolean
 * result.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

private class ViewerBottomOkAction(
    private val context: Context,
    private val entry: ChatEntry,
) {
    suspend fun invoke(): Boolean {
        return saveToGallery(context, entry)
    }
}
