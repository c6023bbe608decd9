package com.renvotro.midnightmessenger.ui

/**
 * Build a bug-report form URL: an HTTPS GET with advisory query params prefilled into
 * the form. Unknown or empty values are dropped.
 */
object ReportProblem {
    const val HOST = "report.example"
    const val FORM = "https://$HOST/bug"

    /** "0.1.0 (7)" */
    fun version(versionName: String, versionCode: Long): String = "$versionName ($versionCode)"

    /** @param platform OS tag ("android" | "iphone"; anything else is dropped). @param version the
     * app version as the form shows it, trimmed and cut to 40 chars; dropped when empty. */
    fun url(platform: String, version: String): String {
        // Any other platform string is dropped instead of sent.
        val p = platform.takeIf { it == "android" || it == "iphone" }
        // Example: "  0.1.0 (7) " becomes v=0.1.0%20%287%29.
        val v = version.trim().take(40).takeIf { it.isNotEmpty() }
        val params = listOfNotNull(
            p?.let { "from=$it" },
            v?.let { "v=${encode(it)}" },
        )
        return if (params.isEmpty()) FORM else "$FORM?${params.joinToString("&")}"
    }

    /**
     * Report link for an AI answer: [answer] (trimmed, at most 500 chars) is parked in the
     * hash fragment, which browsers do not send to the server.
     */
    fun aiAnswerUrl(platform: String, version: String, answer: String?): String {
        val base = url(platform, version)
        // url() adds '?' only when it has parameters, so the next parameter needs '?' or '&' to
        // match.
        val sep = if ('?' in base) '&' else '?'
        val withAbout = "$base${sep}about=ai-answer"
        // Cut before a high surrogate so a surrogate pair is never split.
        val text = answer?.trim()
            ?.let { if (it.length > 500) it.substring(0, if (Character.isHighSurrogate(it[499])) 499 else 500) else it }
        // An answer that is null or blank after trimming adds no fragment.
        return if (text.isNullOrEmpty()) withAbout else "$withAbout#text=${encode(text)}"
    }

    /** Percent-encodes the UTF-8 bytes of [text], leaving RFC 3986 unreserved characters as they are. */
    fun encode(text: String): String = buildString {
        text.toByteArray(Charsets.UTF_8).forEach { b ->
            val c = b.toInt() and 0xFF
            when (c.toChar()) {
                in 'A'..'Z', in 'a'..'z', in '0'..'9', '-', '.', '_', '~' -> append(c.toChar())
                else -> { append('%'); append("0123456789ABCDEF"[c shr 4]); append("0123456789ABCDEF"[c and 0xF]) }
            }
        }
    }
}
