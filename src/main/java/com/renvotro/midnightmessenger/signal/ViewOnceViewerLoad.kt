package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

// Puts the opened media into the state that matches its type.
internal fun loadViewOnce(
    media: Pair<ByteArray, String>,
    bytes: MutableState<ByteArray?>,
    words: MutableState<String?>,
    video: MutableState<ByteArray?>,
    image: MutableState<Bitmap?>,
) {
    // Kept for every type, and video shares this same array, so ViewOnceDisposable's zero-fill
    // reaches the video payload too.
    bytes.value = media.first
    if (media.second == "text/plain") {
        words.value = String(media.first, Charsets.UTF_8)
    } else if (media.second.startsWith("video/")) {
        video.value = media.first
    } else {
        image.value = InMemoryMedia.photo(media.first)
    }
}
