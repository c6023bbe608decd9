package com.renvotro.midnightmessenger.signalpilot

/**
 * Pure parser for the operator inbox: reads a stored "[Report]" message back into a
 * structured card. A mismatch in the fixed header lines returns `null`.
 */
object ReportInbox {
    private const val HEADER = "[Report]"

    private val REPORTED = Regex("^Reported: (?:@(\\S{1,32})|\\(no username\\)) \\((.{0,64})\\)$")

    private val MESSAGES_HEADER = Regex("^Messages \\((\\d{1,2})\\):$")
    private val MESSAGE_LINE = Regex("^- (.{0,40}?), (\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2} UTC): (.*)$")

    private val HANDLE = Regex("^[a-z0-9._]{3,32}$")

    private val AUTOMATED = Regex("^Automated flag from AI host (.{1,64}?) \\(@([a-z0-9._]{3,32})\\) in @([a-z0-9._]{3,32}): (.{1,200}?) \\((none|low|medium|high)\\)\\.")

    private val COMMUNITY_LINE = Regex("^Community: @([a-z0-9._]{3,32})$")

    /** One quoted message line of a report. */
    data class Line(
        val author: String,
        val time: String,
        val text: String,
    )

    /** A structured quoted report, or `null` (render raw) on any mismatch. */
    data class Parsed(
        val reason: String,
        val reasonId: String?,
        val reportedUsername: String?,
        val reportedAccountId: String?,
        val messages: List<Line>,
        val note: String?,
        val community: String?,
        val categories: List<String>,
        val automated: Boolean,
        val severity: String? = null,
        val hostUsername: String? = null,
    )

    /** True if the stored text is an operator-inbox report. */
    fun isReport(text: String?): Boolean = text != null && text.startsWith("$HEADER\n")

    /**
     * Parse the report back into a card, or `null` to render the raw text. Bounds the
     * text length and the number of quoted messages so a pathological payload cannot
     * produce unbounded UI.
     */
    fun parse(text: String?): Parsed? {
        // The length bound is checked before splitting. A bare "[Report]" with no newline is
        // rejected.
        if (text == null || text.length > 4000 || !isReport(text)) return null
        val all = text.split('\n')
        if (all.firstOrNull() != HEADER) return null

        var i = 1
        val reasonLine = all.getOrNull(i)
        if (reasonLine == null || !reasonLine.startsWith("Reason: ")) return null
        val reason = reasonLine.removePrefix("Reason: ").trim()
        if (reason.isEmpty()) return null
        i++
        val reasonId = SafetyReport.Reason.entries.find { it.title == reason }?.id

        var reportedUsername: String? = null
        var reportedAccountId: String? = null
        run {
            // The Reported and Community lines are optional. When one is absent, i does not
            // advance and the next section is tried on the same line.
            val line = all.getOrNull(i)?.let { REPORTED.matchEntire(it) }
            if (line != null) {
                val u = line.groupValues[1]
                // The "(no username)" form leaves group 1 empty, which becomes null.
                reportedUsername = u.ifEmpty { null }
                val pub = line.groupValues[2]
                reportedAccountId = pub.takeIf { AccountId.isValid(it) }
                i++
            }
        }
        var community: String? = null
        run {
            val line = all.getOrNull(i)?.let { COMMUNITY_LINE.matchEntire(it) }
            if (line != null) {
                community = line.groupValues[1]
                i++
            }
        }
        val messages = mutableListOf<Line>()
        when (val declared = all.getOrNull(i)) {
            "Messages: none included" -> i++
            else -> {
                val header = declared?.let { MESSAGES_HEADER.matchEntire(it) }
                if (header != null) {
                    i++
                    val count = header.groupValues[1].toInt().coerceAtMost(10)
                    // Capped at 10. The loop stops at the first line that doesn't match, so having
                    // fewer lines than the declared count is accepted.
                    for (n in 0 until count) {
                        val msgLine = all.getOrNull(i)?.let { MESSAGE_LINE.matchEntire(it) } ?: break
                        messages.add(Line(msgLine.groupValues[1], msgLine.groupValues[2], msgLine.groupValues[3]))
                        i++
                    }
                }
            }
        }
        // The note is the final section and may itself contain newlines: everything from the
        // first "Note: " line on, joined back and trimmed. An empty note or "none" means no note.
        val noteIdx = (i until all.size).firstOrNull { all[it].startsWith("Note: ") }
        val note = noteIdx?.let { (listOf(all[it].removePrefix("Note: ")) + all.drop(it + 1)).joinToString("\n").trim() }
            ?.ifEmpty { null }
            ?.takeIf { it != "none" }

        // Reports without the automated-flag line at the start of the note stay plain. A flag
        // supplies the host, a fallback community, its categories (replacing the reason id when
        // any are listed) and the severity.
        var automated = false
        var hostUsername: String? = null
        var categories = reasonId?.let { listOf(it) } ?: emptyList()
        var severity: String? = null

        // Without MULTILINE, the ^ anchor only matches at the start of the note, so a flag line
        // further down is ignored.
        val flag = note?.let { AUTOMATED.find(it) }
        if (flag != null) {
            hostUsername = flag.groupValues[2]
            // An explicit Community line wins over the community named in the flag.
            community = community ?: flag.groupValues[3]
            val flagged = flag.groupValues[4].split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() && it.length <= 40 }
                .distinct()
                .take(10)
            // If every flagged entry is blank or over 40 characters, the reason id is kept. For
            // example, "spam, ,spam,x" gives [spam, x].
            categories = flagged.ifEmpty { categories }
            severity = flag.groupValues[5]
            automated = true
        }

        // Username and community are kept only if they pass HANDLE, so "@Bob" (uppercase) or a
        // two-character handle becomes null here even though the earlier regexes allowed it.
        return Parsed(
            reason, reasonId, reportedUsername?.takeIf { HANDLE.matches(it) }, reportedAccountId,
            messages, note, community?.takeIf { HANDLE.matches(it) }, categories, automated, severity, hostUsername,
        )
    }
}
