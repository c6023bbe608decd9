/*
 * One check result, whose checkId and safeDetail DiagnosticRedactionPolicy.safe validates.
 */
package com.renvotro.midnightmessenger.security

data class RedactedDiagnostic(
    val checkId: String,
    val passed: Boolean,
    val safeDetail: String,
)
