package com.renvotro.midnightmessenger.carrier

/** What an MMS media part holds, by its MIME type's top-level type. */
enum class MmsMediaKind {
    PHOTO,
    VIDEO,
    AUDIO,
    FILE;

    companion object {
        fun of(mime: String): MmsMediaKind = when (mime.substringBefore('/').lowercase()) {
            "image" -> PHOTO
            "video" -> VIDEO
            "audio" -> AUDIO
            else -> FILE
        }
    }
}
