/*
 * Filters message history by content kind. Each entry carries a display label and tests a
 * DisplayMessage against the media kinds of its mms parts.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.MmsMediaKind
import com.renvotro.midnightmessenger.data.DisplayMessage

enum class HistoryContent(val label: String) {
    ALL("Any content"),
    TEXT("Text only"),
    PHOTO("Photos"),
    VIDEO("Videos"),
    AUDIO("Audio"),
    FILE("Files");

    fun includes(message: DisplayMessage): Boolean {
        // A message without mms counts as having no parts, so it matches TEXT only when its body
        // has non-blank text.
        val parts = message.mms?.parts ?: emptyList()
        return when (this) {
            ALL -> true
            TEXT -> parts.isEmpty() && message.body.isNotBlank()
            PHOTO -> parts.any { it.kind == MmsMediaKind.PHOTO }
            VIDEO -> parts.any { it.kind == MmsMediaKind.VIDEO }
            AUDIO -> parts.any { it.kind == MmsMediaKind.AUDIO }
            FILE -> parts.any { it.kind == MmsMediaKind.FILE }
        }
    }
}
