/*
 * Gallery filter choices with labels; the null kind of ALL matches every media kind in
 * MessageMediaIndex.select.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.MmsMediaKind

enum class MessageMediaFilter(
    val label: String,
    val kind: MmsMediaKind?
) {
    ALL(label = "All", kind = null),
    PHOTOS(label = "Photos", kind = MmsMediaKind.PHOTO),
    VIDEOS(label = "Videos", kind = MmsMediaKind.VIDEO),
    AUDIO(label = "Audio", kind = MmsMediaKind.AUDIO),
    FILES(label = "Files", kind = MmsMediaKind.FILE)
}
