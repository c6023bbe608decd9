package com.renvotro.midnightmessenger.signalpilot

/**
 * Rules for the file-send path, kept pure so every caller applies the same checks.
 */
object FileMessages {

    private val MIME = Regex("")

    /** Longest display name, in codepoints. */
    const val MAX_NAME = 120

    const val GENERIC_MIME = "application/octet-stream"

    private const val MAX_EXT = 10

    /** A plain attachment: well-formed, and not media we render inline. */
    fun isFileMime(mime: String?): Boolean =
        mime != null &&
            MIME.matches(mime) &&
            mime !in ChatPayload.ALLOWED_MIME &&
            !mime.startsWith("image/") &&
            !mime.startsWith("video/") &&
            !mime.startsWith("audio/")

    /** Whether a picked item may be sent at all. */
    fun isSendable(mime: String?): Boolean =
        mime in ChatPayload.ALLOWED_MIME || isFileMime(mime)

    /**
     * Drops MIME parameters, lowercases ASCII letters and falls back to the generic type for
     * anything that is not a plain file type.
     */
    fun wireMime(picked: String?): String {
        val lower: String = picked
            ?.substringBefore(';')
            ?.trim(' ')
            ?.map { if (it in 'A'..'Z') it + 32 else it }
            ?.joinToString("")
            ?: return GENERIC_MIME
        return if (isFileMime(lower)) lower else GENERIC_MIME
    }

    /**
     * Reduces a raw file name to a safe display label, or null when nothing usable is left.
     */
    fun cleanName(raw: String?): String? {
        if (raw == null) return null
        // Keeps only the last path component, for both '/' and '\' separators.
        val base: String = raw.substring(maxOf(raw.lastIndexOf('/'), raw.lastIndexOf('\\')) + 1)
        val visible: String = buildString {
            var index = 0
            while (index < base.length) {
                val code: Int = base.codePointAt(index)
                index += Character.charCount(code)
                when (Character.getType(code)) {
                    Character.FORMAT.toInt(), // bidi marks and isolates can reorder the label
                    Character.CONTROL.toInt(),
                    Character.SURROGATE.toInt(),
                    Character.PRIVATE_USE.toInt(),
                    Character.UNASSIGNED.toInt(),
                    Character.LINE_SEPARATOR.toInt(),
                    Character.PARAGRAPH_SEPARATOR.toInt() -> {} // dropped, never rendered
                    Character.SPACE_SEPARATOR.toInt() -> append(' ') // any space becomes a plain space
                    else -> appendCodePoint(code)
                }
            }
        }
        var name: String = visible.trim(*charArrayOf())
        if (name.codePointCount(0, name.length) > MAX_NAME) {
            val dot: Int = name.lastIndexOf('.')
            val ext: String = if (dot > 0) name.substring(dot + 1) else ""
            val extPoints: Int = ext.codePointCount(0, ext.length)
            name = if (extPoints in 1..MAX_EXT) {
                prefix(name, MAX_NAME - 1 - extPoints).trimEnd(*charArrayOf()) + "." + ext
            } else {
                prefix(name, MAX_NAME).trimEnd(*charArrayOf())
            }
        }
        return if (name.isEmpty() || name == "." || name == "..") null else name
    }

    /** Codepoints, not UTF-16 units: an emoji pair at the cut must not leave a lone surrogate. */
    private fun prefix(text: String, points: Int): String =
        text.substring(0, text.offsetByCodePoints(0, points))
}
