package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences

/**
 * Local, per-device shield-rank preferences: the last community-board setting seen for
 * each group, and an optional referral notice.
 */
internal object ShieldRankPrefs {

    /**
     * Keyed per group as "board:<id>"; a group never stored reads as off.
     */
    fun communityBoard(context: Context, id: String): Boolean =
        prefs(context).getBoolean("board:$id", false)

    fun setCommunityBoard(context: Context, id: String, on: Boolean) {
        prefs(context).edit().putBoolean("board:$id", on).apply()
    }

    /** The stored referral notice, or null when none is set. */
    fun referralNotice(context: Context): String? =
        prefs(context).getString("referralNotice", null)

    /** Stores [text] as the referral notice; null removes it. */
    fun setReferralNotice(context: Context, text: String?) {
        // apply() commits asynchronously, but later reads in this process see the change at once.
        val editor = prefs(context).edit()
        if (text == null) editor.remove("referralNotice") else editor.putString("referralNotice", text)
        editor.apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("shield_rank", Context.MODE_PRIVATE)
}
