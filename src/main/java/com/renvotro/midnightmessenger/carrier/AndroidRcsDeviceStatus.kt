/*
 * Probes, on the IO dispatcher, whether the app holds the default SMS role, whether the device
 * advertises IMS single registration, and whether the app holds the single-registration
 * permission.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AndroidRcsDeviceStatus {
    private const val SINGLE_REGISTRATION = "android.hardware.telephony.ims.singlereg"
    private const val IMS_PERMISSION = "android.permission.PERFORM_IMS_SINGLE_REGISTRATION"

    suspend fun read(context: Context): RcsDeviceStatus = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Each probe is wrapped separately, so a failing probe yields null for its own field while
        // the others still report true or false.
        val defaultSms = runCatching { AndroidSmsRole.isHeld(appContext) }.getOrNull()
        val singleRegistration = runCatching { appContext.packageManager.hasSystemFeature(SINGLE_REGISTRATION) }.getOrNull()
        val permissionGranted = runCatching {
            appContext.checkSelfPermission(IMS_PERMISSION) == PackageManager.PERMISSION_GRANTED
        }.getOrNull()
        RcsDeviceStatus(
            defaultSmsApp = defaultSms,
            singleRegistrationAdvertised = singleRegistration,
            singleRegistrationPermissionGranted = permissionGranted,
        )
    }
}
