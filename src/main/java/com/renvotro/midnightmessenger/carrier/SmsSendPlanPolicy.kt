/*
 * Pure checks that choose a sending SIM, reconcile the MMS line choice, and validate text and
 * handoff plans. Each check throws SmsPreflightException carrying an SmsSendProblem when a send
 * must not go ahead.
 */
package com.renvotro.midnightmessenger.carrier

internal object SmsSendPlanPolicy {
    fun resolveSim(requested: Int?, phoneDefault: Int, knownActive: Set<Int>?): Int {
        val resolved = when {
            requested != null -> requested
            // A missing or inactive default falls back to the only active line, so default -1 with
            // active {3} gives 3. With active {2, 3}, default -1 stays -1 and fails as
            // SIM_REQUIRED, and default 5 fails as SIM_UNAVAILABLE.
            phoneDefault < 0 || (knownActive != null && phoneDefault !in knownActive) ->
                knownActive?.singleOrNull() ?: phoneDefault
            else -> phoneDefault
        }
        if (resolved < 0) throw SmsPreflightException(SmsSendProblem.SIM_REQUIRED)
        if (knownActive != null && resolved !in knownActive) {
            throw SmsPreflightException(SmsSendProblem.SIM_UNAVAILABLE)
        }
        return resolved
    }

    /**
     * Without an explicit line, this uses the single distinct non-null prepared line: [1, null, 1]
     * gives 1, while [1, 2] or all nulls give null.
     */
    fun mmsRequestedLine(requested: Int?, preparedLines: List<Int?>): Int? =
        requested ?: preparedLines.filterNotNull().distinct().singleOrNull()

    fun mmsLinesMatch(resolved: Int?, preparedLines: List<Int?>): Boolean {
        if (resolved == null) return false
        return preparedLines.all { it == null || it == resolved }
    }

    fun validateText(text: String) {
        if (text.isBlank()) throw SmsPreflightException(SmsSendProblem.BLANK_TEXT)
        if (text.length > 10_000) throw SmsPreflightException(SmsSendProblem.TOO_LONG)
    }

    fun validateHandoff(actual: SmsSendPlan, expectedSim: Int?, expectedParts: Int?) {
        if (expectedSim == null) throw SmsPreflightException(SmsSendProblem.SIM_REQUIRED)
        if (actual.subscriptionId != expectedSim) {
            throw SmsPreflightException(SmsSendProblem.SIM_CHANGED)
        }
        // A null expected count is treated as a changed part count rather than skipping the check.
        if (expectedParts == null || actual.partCount != expectedParts) {
            throw SmsPreflightException(SmsSendProblem.PARTS_CHANGED)
        }
    }
}
