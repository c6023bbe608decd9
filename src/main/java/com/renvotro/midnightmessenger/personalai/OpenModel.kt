package com.renvotro.midnightmessenger.personalai

/** One integrity-pinned GGUF model release in the bundled catalogue. */
data class OpenModel(
    val id: String,
    val name: String,
    val license: String,
    val url: String,
    val fileName: String,
    val size: Long,
    val sha256: String,
    val minimumMemoryBytes: Long,
)
