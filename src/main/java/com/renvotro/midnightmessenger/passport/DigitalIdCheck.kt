package com.renvotro.midnightmessenger.passport

import android.app.Activity
import android.os.Build
import androidx.credentials.CredentialManager
import androidx.credentials.DigitalCredential
import androidx.credentials.ExperimentalDigitalCredentialApi
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetDigitalCredentialOption

/**
 * The "check with your ID" option, backed by the system digital credential sheet.
 *
 * It ships off: [ENABLED] and [VERIFIER_READY] are both false, so [request] refuses to run.
 * The credential API is only offered from Android 14 (SDK 34).
 */
object DigitalIdCheck {
    /** Whether the "check with your ID" option is switched on at all. */
    val ENABLED: Boolean = false

    /** Even if something calls the sheet, [request] refuses to run while this is false. */
    const val VERIFIER_READY = false

    /** [COMING] = switched off. [UNSUPPORTED_PHONE] = below Android 14. [NOT_READY] = switched
     *  on but no verifier yet. [READY] = the system sheet is able to open. */
    enum class Availability { COMING, UNSUPPORTED_PHONE, NOT_READY, READY }

    /** Whether this phone has the credential API (Android 14 and up). */
    val PLATFORM_SUPPORTED: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /**
     * Checked in this order, so the first unmet condition decides the result: a switched-off
     * option reads COMING even on an older phone. The parameters default to the live flags so each
     * case can be passed in directly.
     */
    fun availability(
        enabled: Boolean = ENABLED,
        platform: Boolean = PLATFORM_SUPPORTED,
        verifierReady: Boolean = VERIFIER_READY,
    ): Availability = when {
        !enabled -> Availability.COMING
        !platform -> Availability.UNSUPPORTED_PHONE
        !verifierReady -> Availability.NOT_READY
        else -> Availability.READY
    }

    /**
     * Opens the system "check with your ID" sheet and returns the credential's JSON, or null if it
     * was cancelled or could not run. A provider error and cancellation are treated alike here:
     * nothing to send.
     */
    @OptIn(ExperimentalDigitalCredentialApi::class)
    suspend fun request(activity: Activity, requestJson: String): String? {
        // Throws IllegalStateException rather than returning null, so callers must check
        // availability() first.
        check(availability() == Availability.READY) { "digital ID check is off" }
        // Any failure while creating the manager or fetching the credential becomes null.
        val response = runCatching {
            val manager = CredentialManager.create(activity)
            val request = GetCredentialRequest(
                listOf(GetDigitalCredentialOption(requestJson)))
            manager.getCredential(activity, request)
        }.getOrNull() ?: return null
        // A credential that is not a DigitalCredential also gives null.
        return (response.credential as? DigitalCredential)?.credentialJson
    }
}
