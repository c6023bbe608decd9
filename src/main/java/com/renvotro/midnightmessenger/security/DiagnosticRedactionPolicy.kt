/*
 * Decides whether a diagnostic report may be shown. Every entry needs a short lowercase check id
 * and a detail of at most 160 characters that contains none of the listed sensitive phrases.
 */
package com.renvotro.midnightmessenger.security

object DiagnosticRedactionPolicy {
    private val forbidden = listOf(
        "seed",
        "mnemonic",
        "recovery word",
        "private key",
        "bridge token",
        "phone number",
        "wallet address",
        "night balance",
        "dust balance",
        "message content",
        "mmsc",
        "proxy address",
    )

    /**
     * An empty report returns true because all passes vacuously. Matching ignores case, so a
     * detail "Seed ok" fails. The passed flag is not consulted.
     */
    fun safe(report: List<RedactedDiagnostic>): Boolean = report.all { diagnostic ->
        diagnostic.checkId.matches(Regex("[a-z0-9_.-]{2,64}")) &&
            diagnostic.safeDetail.length <= 160 &&
            forbidden.none { secret -> diagnostic.safeDetail.contains(secret, ignoreCase = true) }
    }
}
