/*
 * Carries the individual MMS diagnostic checks and their combined status, plus a flag that
 * defaults to true.
 */
package com.renvotro.midnightmessenger.carrier

data class MmsDiagnosticReport(
    val checks: List<MmsDiagnosticCheck>,
    val overall: DiagnosticStatus,
    val configurationOnly: Boolean = true,
) {
    override fun toString(): String =
        "MmsDiagnosticReport(checks=$checks, overall=$overall, configurationOnly=$configurationOnly)"
}
