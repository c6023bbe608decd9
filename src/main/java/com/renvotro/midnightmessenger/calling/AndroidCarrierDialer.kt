package com.renvotro.midnightmessenger.calling

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Places the call on the cellular network by handing a `ACTION_DIAL` intent to the system
 * dialler. DIAL never touches CALL_PHONE, never places a call on its own and needs no runtime
 * grant; the dialler shows the number for the person to confirm. Only [open] starts an activity.
 */
object AndroidCarrierDialer {

    /**
     * Returns null when the number does not normalise, so no intent is built for an unusable
     * number.
     */
    fun intent(number: String): Intent? {
        val dial = PhoneNumber.normalize(number) ?: return null
        return Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dial, null))
    }

    /**
     * Probes with an empty tel: URI, and any failure while resolving counts as no dialler.
     */
    fun available(context: Context): Boolean = runCatching {
        Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "", null))
            .resolveActivity(context.packageManager) != null
    }.getOrDefault(false)

    fun open(context: Context, number: String): Boolean {
        val launch = intent(number) ?: return false
        // startActivity can throw when nothing handles the intent; that is reported as false
        // rather than crashing.
        return runCatching {
            context.startActivity(launch)
            true
        }.getOrDefault(false)
    }
}
