/*
 * Turns the device's active subscriptions into SimLine entries labelled with display name, SIM or
 * eSIM, and a one-based slot number. It returns an empty list without READ_PHONE_STATE and drops
 * duplicate subscription ids before labelling.
 */
package com.renvotro.midnightmessenger.carrier

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

object ActiveSimLines {
    fun read(context: Context): List<SimLine> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return emptyList()
        val subscriptions = SubscriptionManager.from(context).activeSubscriptionInfoList.orEmpty().distinctBy { it.subscriptionId }
        return subscriptions.map { subscription ->
            val network = if (subscription.isEmbedded) "eSIM" else "SIM"
            val label = subscription.displayName?.toString()?.ifBlank { "Mobile line" } ?: "Mobile line"
            // The slot suffix appears only when more than one line exists. With two lines, slot
            // index 0 gives " 1"; a negative index gives no suffix.
            val slot = if (subscriptions.size == 1) "" else if (subscription.simSlotIndex >= 0) " ${subscription.simSlotIndex + 1}" else ""
            SimLine(subscription.subscriptionId, "$label · $network$slot")
        }
    }
}

/** The phone's active SIM and eSIM lines, as the SMS screens list them. */
fun readSimLines(context: Context): List<SimLine> = ActiveSimLines.read(context)
