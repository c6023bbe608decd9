/*
 * Folds the statuses of many diagnostic checks into one status, where BLOCKED outranks ATTENTION
 * and ATTENTION outranks READY.
 */
package com.renvotro.midnightmessenger.carrier

object MmsDiagnosticsPolicy {
    /**
     * An empty list yields READY, and a list with one ATTENTION check and one BLOCKED check yields
     * BLOCKED.
     */
    fun overall(checks: List<MmsDiagnosticCheck>): DiagnosticStatus =
        when {
            checks.any { it.status == DiagnosticStatus.BLOCKED } -> DiagnosticStatus.BLOCKED
            checks.any { it.status == DiagnosticStatus.ATTENTION } -> DiagnosticStatus.ATTENTION
            else -> DiagnosticStatus.READY
        }
}
