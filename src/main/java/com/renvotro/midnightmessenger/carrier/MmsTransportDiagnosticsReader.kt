/*
 * Builds an MMS readiness report from seven checks: OS version, messaging role, two runtime
 * permissions, the chosen SIM, the carrier size limit and a codec flag from the caller. Each check
 * becomes a READY or BLOCKED entry with readable detail text. MmsDiagnosticsPolicy receives the
 * list in this fixed order and derives the overall verdict.
 */
package com.renvotro.midnightmessenger.carrier

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat

class MmsTransportDiagnosticsReader(
    private val context: Context,
) {
    fun read(
        subscriptionId: Int?,
        reviewedCodecConnected: Boolean = false,
    ): MmsDiagnosticReport {
        // VERSION_CODES.Q is Android 10, matching the detail text; older devices get a BLOCKED
        // android check.
        val sdk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val roleAndInbox = canReadCarrierMessages(context)
        val send = granted(Manifest.permission.SEND_SMS)
        val phone = granted(Manifest.permission.READ_PHONE_STATE)
        // A null or negative id counts as no line, which blocks the sim check and skips both
        // carrier reads.
        val carrierAccess = subscriptionId != null && subscriptionId >= 0
        // A failed read becomes null through getOrNull, so the carrier check shows BLOCKED instead
        // of throwing.
        val carrierLimit = if (carrierAccess && subscriptionId != null) {
            AndroidMmsCarrierConfiguration
                .readMaximumMessageBytes(context, subscriptionId)
                .getOrNull()
        } else {
            null
        }
        // The carrier detail uses integer division by 1024: a 307200-byte limit shows as 300 KB,
        // and any limit under 1024 bytes shows 0 KB.
        val checks = listOf(
            check("android", "Android transport", (if (sdk) "SIM-bound MMS supported" else "Android 10 or newer required") + "\n" + MmsTransportHealth.summary(context), sdk),
            check("role", "Default messaging access", if (roleAndInbox) "Default SMS role and inbox permission ready" else "Make CarrierMSG the default SMS app", roleAndInbox),
            check("send", "Carrier send permission", if (send) "SMS/MMS send permission ready" else "Carrier send permission required", send),
            check("phone", "SIM access", if (phone) "SIM information permission ready" else "SIM information permission required", phone),
            check("sim", "Selected SIM", if (carrierAccess) "A carrier line is selected" else "Choose an active SIM", carrierAccess),
            check(
                "carrier",
                "Carrier MMS settings",
                (carrierLimit
                    ?.let { "Android carrier service • ${it / 1024} KB maximum" }
                    ?: "Carrier configuration could not be read")
                    // The line's mobile data, Wi-Fi and carrier MMS state, when a line is chosen.
                    .plus(if (carrierAccess && subscriptionId != null) "\n" + MmsConnectionSnapshot.read(context, subscriptionId).summary() else ""),
                carrierLimit != null,
            ),
            check("codec", "Reviewed MMS encoder", if (reviewedCodecConnected) "Reviewed codec connected" else "Pending security and compatibility review", reviewedCodecConnected),
        )
        return MmsDiagnosticReport(checks, MmsDiagnosticsPolicy.overall(checks))
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Maps the boolean straight to READY or BLOCKED; this reader never produces another status.
     */
    private fun check(id: String, title: String, detail: String, ready: Boolean) = MmsDiagnosticCheck(
        id = id,
        title = title,
        detail = detail,
        status = if (ready) DiagnosticStatus.READY else DiagnosticStatus.BLOCKED,
    )
}
