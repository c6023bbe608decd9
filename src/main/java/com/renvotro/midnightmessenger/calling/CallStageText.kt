package com.renvotro.midnightmessenger.calling

/**
 * The call stage's pure text helpers: footer lines, the call timer and the place line.
 */
object CallStageText {

    /** The footer line of an end-to-end encrypted private call. */
    const val PRIVATE_LINE = "End-to-end encrypted \u00b7 only you two can hear it"

    /** A group call's footer: same reassurance, scoped to the group. */
    const val GROUP_LINE = "End-to-end encrypted \u00b7 only the group's members can hear it"

    /** A carrier leg is NOT encrypted and we never imply it is. */
    const val CARRIER_LINE = "Carrier call \u00b7 not encrypted"

    /** The label for illustration content. */
    const val ILLUSTRATION = "Illustration"

    /** M:SS, or H:MM:SS from an hour up; negative counts as zero. */
    fun duration(seconds: Long): String {
        // 59 gives 0:59, 3600 gives 1:00:00 and 3725 gives 1:02:05. Minutes stay unpadded below an
        // hour, so 65 shows as 1:05.
        val s = seconds.coerceAtLeast(0)
        return if (s >= 3600) {
            "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        } else {
            "%d:%02d".format(s / 60, s % 60)
        }
    }

    /**
     * The user's typed place as one line: whitespace runs collapsed to single spaces,
     * trimmed and capped at 40 characters; null when nothing is left.
     */
    fun place(raw: String?): String? =
        raw?.replace(Regex("\\s+"), " ")?.trim()?.take(40)?.takeIf { it.isNotBlank() }
}
