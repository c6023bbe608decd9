package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences

/**
 * Local record of the last tier shown to the user.
 */
object TierPrefs {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("shield_rank", Context.MODE_PRIVATE)

    /**
     * -1 means nothing is stored, and any negative saved tier also reads back as null.
     */
    fun lastShown(context: Context): Int? = prefs(context).getInt("lastTier", -1).takeIf { it >= 0 }

    fun setLastShown(context: Context, tier: Int) {
        prefs(context).edit().putInt("lastTier", tier).apply()
    }

    /** Drops the pending stamp and the celebrated rungs. */
    fun forgetLivePhoto(context: Context) {
        // lastTier survives, and only these two keys go.
        prefs(context).edit().remove("pendingStamp").remove("celebratedRungs").apply()
    }
}
