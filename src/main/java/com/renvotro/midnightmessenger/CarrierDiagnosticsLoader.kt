/*
 * Loads an MMS transport diagnostic report for an optional subscription id, wrapping the read in
 * runCatching so a thrown failure comes back as a failed Result.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import com.renvotro.midnightmessenger.carrier.MmsDiagnosticReport
import com.renvotro.midnightmessenger.carrier.MmsTransportDiagnosticsReader

internal class CarrierDiagnosticsLoader(
    private val context: Context,
    private val subscriptionId: Int?,
) {
    suspend operator fun invoke(): Result<MmsDiagnosticReport> = runCatching {
        MmsTransportDiagnosticsReader(
            context,
        ).read(
            subscriptionId,
            true,
        )
    }
}
