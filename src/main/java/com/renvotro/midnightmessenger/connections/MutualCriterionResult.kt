/*
 * Two-way outcome for one criterion: each side's importance and whether each satisfies the other.
 */
package com.renvotro.midnightmessenger.connections

data class MutualCriterionResult(
    val categoryLabel: String,
    val requesterImportance: PreferenceImportance,
    val candidateImportance: PreferenceImportance,
    val requesterSatisfiesCandidate: Boolean,
    val candidateSatisfiesRequester: Boolean,
    val weight: Int
) {
    init {
        // Construction throws IllegalArgumentException unless weight is between 1 and 10
        // inclusive.
        require(weight in 1..10)
    }
}
