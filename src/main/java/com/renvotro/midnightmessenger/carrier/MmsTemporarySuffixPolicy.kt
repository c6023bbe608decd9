/*
 * Turns an original file name into a temporary-file suffix, keeping only listed video extensions:
 * "Clip.MOV" gives ".mov", while "notes.txt" or a name without a dot gives ".media".
 */
package com.renvotro.midnightmessenger.carrier

object MmsTemporarySuffixPolicy {
    private val allowed = setOf("mp4", "m4v", "mov", "webm", "3gp", "mkv")

    fun fromOriginalName(name: String): String {
        val extension = name.substringAfterLast('.', "")
            .lowercase()
            .takeIf(allowed::contains)
            .orEmpty()
        return ".${extension.ifBlank { "media" }}"
    }
}
