package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/** Localized title words, filled in from the active locale by
 *  [refresh]. */
private object TitleWords {
    @Volatile var official = "Official"
    @Volatile var unknown = "Unknown"
    @Volatile var business = "Business"
    @Volatile var founder = "Founder"

    /** Re-read all four from the active locale. */
    fun refresh(context: Context) {
        official = context.getString(R.string.chat_title_official)
        unknown = context.getString(R.string.chat_title_unknown)
        business = context.getString(R.string.chat_title_business)
        founder = context.getString(R.string.chat_title_founder)
    }
}
