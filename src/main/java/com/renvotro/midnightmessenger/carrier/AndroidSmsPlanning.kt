/*
 * Checks, in order, that an SMS can be sent: text validity, the default SMS role, send and read
 * permissions, then the SIM choice. Each failed check throws a SmsPreflightException carrying its
 * problem. Once all pass, the chosen subscription's SmsManager splits the text to count parts,
 * giving a SmsSendPlan.
 */
package com.renvotro.midnightmessenger.carrier

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

object AndroidSmsPlanning {
    fun prepare(context: Context, text: String, requested: Int?): SmsSendPlan {
        SmsSendPlanPolicy.validateText(text)
        if (!AndroidSmsRole.isHeld(context)) {
            throw SmsPreflightException(SmsSendProblem.DEFAULT_APP)
        }
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SmsPreflightException(SmsSendProblem.SMS_PERMISSION)
        }
        // Active SIM ids are read only with phone-state permission; without it null is passed, so
        // resolveSim gets no list of active lines.
        val active = if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) ActiveSimLines.read(context).map { it.subscriptionId }.toSet() else null
        val subscription = SmsSendPlanPolicy.resolveSim(
            requested = requested,
            phoneDefault = SubscriptionManager.getDefaultSmsSubscriptionId(),
            knownActive = active
        )
        val parts = manager(context, subscription).divideMessage(text).size
        // The last argument is true only when the caller requested no SIM.
        return SmsSendPlan(subscription, parts, requested == null)
    }

    fun manager(context: Context, subscription: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requireNotNull(context.getSystemService(SmsManager::class.java)).createForSubscriptionId(subscription)
        } else {
            @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subscription)
        }
}
