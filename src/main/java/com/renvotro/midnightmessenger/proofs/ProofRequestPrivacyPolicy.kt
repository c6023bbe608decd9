/*
 * Checks requester identity fields and disclosure summary text against length limits and a list of
 * forbidden personal phrases.
 */
package com.renvotro.midnightmessenger.proofs

object ProofRequestPrivacyPolicy {
    private val forbiddenRequesterText: Set<String> = setOf(
        "document number",
        "birth date",
        "wallet address",
        "exact location",
    )

    fun validRequester(requester: ProofRequester): Boolean {
        return requester.displayName.isNotBlank() &&
            requester.displayName.length <= 80 &&
            requester.verifierDomain.length in 3..253 &&
            !requester.verifierDomain.any { it.isWhitespace() }
    }

    /**
     * Needs 1 to 8 items, each 1 to 120 characters and free of every forbidden phrase in any
     * letter case, so an empty list fails and "Your Birth Date" is rejected.
     */
    fun safeDisclosureSummary(summary: List<String>): Boolean = summary.isNotEmpty() &&
        summary.size <= 8 &&
        summary.all { item ->
            item.length in 1..120 &&
                forbiddenRequesterText.none { forbidden ->
                    item.contains(forbidden, ignoreCase = true)
                }
        }
}
