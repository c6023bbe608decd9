package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/**
 * Whether to show the first-run community onboarding surface: only while it is pending and the account
 * is ready, and none of the recovery code, referral or intro surfaces is showing.
 */
object CommunityOnboardingGate {
    /**
     * introShowing defaults to false, so callers with no intro surface can omit it.
     */
    fun show(
        pending: Boolean,
        accountReady: Boolean,
        recoveryCodeShowing: Boolean,
        referralShowing: Boolean,
        introShowing: Boolean = false,
    ): Boolean =
        pending && accountReady && !recoveryCodeShowing && !referralShowing && !introShowing

    const val NONE_YET = "Official communities are being set up; you can join them later from the Community tab."

    /** Null when there are communities to show; otherwise why there are none. */
    fun unavailableMessage(loadFailed: Boolean, count: Int): String? = when {
        // Checked before count, so a failed load that also found nothing reports the failure, not
        // NONE_YET.
        loadFailed -> "Couldn't load communities right now. You can find them any time in the Community tab."
        count == 0 -> NONE_YET
        else -> null
    }

    fun noneYet(context: Context): String =
        context.getString(R.string.comm_onboarding_none_yet)

    /**
     * Same precedence as the English version, using string resources.
     */
    fun unavailableMessage(context: Context, loadFailed: Boolean, count: Int): String? = when {
        loadFailed -> context.getString(R.string.comm_onboarding_load_failed)
        count == 0 -> noneYet(context)
        else -> null
    }
}
