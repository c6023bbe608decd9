package com.renvotro.midnightmessenger.ui

import android.content.Context

/** One-off preferences local to the You and settings section. */
object YouSettingsPrefs {

    private const val FILE = "you_settings_v1"
    private const val WALLET_INTRO = "wallet_intro_seen"

    /** Whether the wallet introduction has been shown. */
    fun walletIntroSeen(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(WALLET_INTRO, false)

    /** Records that the wallet introduction has been shown. */
    fun markWalletIntroSeen(context: Context) {
        // The flag is only ever set to true here. Nothing in this object clears it, and apply()
        // saves it in the background.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(WALLET_INTRO, true).apply()
    }
}
