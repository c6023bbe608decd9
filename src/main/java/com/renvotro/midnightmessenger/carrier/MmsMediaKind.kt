package com.renvotro.midnightmessenger.carrier

/** What an MMS media part holds, by its MIME type's top-level type; label names one such part. */
enum class MmsMediaKind(val label: String) {
    PHOTO("Photo"),
    VIDEO("Video"),
    AUDIO("Audio"),
    FILE("File");

    companion object {
        fun of(mime: String): MmsMediaKind = when (mime.substringBefore('/').lowercase()) {
            "image" -> PHOTO
            "video" -> VIDEO
            "audio" -> AUDIO
            else -> FILE
        }
    }
}
