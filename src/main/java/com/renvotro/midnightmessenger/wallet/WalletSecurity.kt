package com.renvotro.midnightmessenger.wallet

import android.view.Window
import android.view.WindowManager

/** Wallet recovery material must never appear in screenshots, previews, or Android's recent-task snapshot. */
fun Window.protectSensitiveWalletScreen() = addFlags(WindowManager.LayoutParams.FLAG_SECURE)

/** Overwrites the pending backup's mnemonic words with zeros. */
fun PendingWalletBackup.destroySensitiveMaterial() {
    // Zeroing happens in place, so the arrays remain but hold no words afterwards.
    words.forEach { it.fill('\u0000') }
}

/**
 * The PIN array is zeroed in place; callers must not read it afterwards.
 */
fun CharArray.destroyPin() = fill('\u0000')
