/*
 * Pulls the percentage and an optional step summary out of a Tor bootstrap reply; parse returns
 * null whenever no PROGRESS number is present.
 */
package com.renvotro.midnightmessenger.privacy

import kotlin.ranges.coerceIn

/** Converts Tor's machine bootstrap events into a small, human-readable startup phase. */
internal object TorBootstrap {
    private val progress = Regex("""\bPROGRESS=(\d{1,3})\b""")
    private val summary = Regex("""\bSUMMARY="([^"]{0,120})"""")

    fun parse(reply: String?): Phase? {
        // Three digits allow PROGRESS=150, which clamps to 100.
        val value = reply?.let { progress.find(it)?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(0, 100) } ?: return null
        val step = reply.let { summary.find(it)?.groupValues?.get(1)?.takeIf(String::isNotBlank) }
        return Phase(value, step)
    }

    class Phase(val percent: Int, val summary: String?)
}
