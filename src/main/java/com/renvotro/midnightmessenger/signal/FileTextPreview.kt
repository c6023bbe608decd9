package com.renvotro.midnightmessenger.signal

import java.io.File

// Reads only the first 256 KB so a huge .txt can't blow up memory, then
// hands off to the shared FileViewerRules.previewText mapping.
// Returns null when the file can't be read as text at all.
internal fun readTextPreview(file: File): String? = try {
    // A single read() may return fewer bytes than asked, so keep reading until the buffer is full
    // or the stream ends.
    file.inputStream().use { input ->
        val buf = ByteArray(262144)
        var total = 0
        while (total < buf.size) {
            val n = input.read(buf, total, buf.size - total)
            if (n < 0) break
            total += n
        }
        // copyOf(total) keeps only the bytes read; the full-size buffer is zeroed once the preview
        // is built.
        FileViewerRules.previewText(buf.copyOf(total)).also { buf.fill(0) }
    }
} catch (t: Throwable) { null }
