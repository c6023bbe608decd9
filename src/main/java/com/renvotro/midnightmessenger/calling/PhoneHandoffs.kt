/*
 * Resolves which outside activity would dial a number and hands the number to it. review
 * normalizes the input, resolves the dialer intent's default handler and returns the number, that
 * component and a label, or null on any failure. open repeats the review at launch and starts the
 * activity only if the handler and number still match.
 */
package com.renvotro.midnightmessenger.calling

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object PhoneHandoffs {
    fun review(context: Context, input: String): PhoneHandoff? {
        val number = PhoneNumber.normalize(input) ?: return null
        val intent = AndroidCarrierDialer.intent(number) ?: return null
        return runCatching {
            @Suppress("DEPRECATION")
            val resolved = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?: return null
            val activity = resolved.activityInfo ?: return null
            // Skips this app itself and any handler that is disabled or not exported.
            if (activity.packageName == context.packageName ||
                !activity.enabled || !activity.exported || !activity.applicationInfo.enabled
            ) {
                return null
            }
            // A handler in the android package is shown as the chooser rather than by its loaded
            // label.
            val provided = if (activity.packageName == "android") {
                "phone app chooser"
            } else {
                PhoneHandoffLabels.clean(resolved.loadLabel(context.packageManager)?.toString())
            }
            PhoneHandoff(number, ComponentName(activity.packageName, activity.name), provided)
        }.getOrNull()
    }

    fun intent(review: PhoneHandoff, current: PhoneHandoff?): Intent? =
        if (current == null || current.component != review.component || current.number != review.number) {
            null
        } else {
            AndroidCarrierDialer.intent(review.number)?.setComponent(review.component)
        }

    fun open(context: Context, review: PhoneHandoff): Boolean = runCatching {
        val current = this.review(context, review.number)
        val intent = intent(review, current) ?: return false
        context.startActivity(intent)
        true
    }.getOrDefault(false)
}
