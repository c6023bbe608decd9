/*
 * Holds one diagnostic result: its identifier, title, detail text and status.
 */
package com.renvotro.midnightmessenger.carrier

data class MmsDiagnosticCheck(
    val id: String,
    val title: String,
    val detail: String,
    val status: DiagnosticStatus,
)
