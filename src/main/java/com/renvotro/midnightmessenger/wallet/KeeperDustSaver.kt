package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Saves the keeper dust address and, once it is saved, loads whether the fees are covered. */
internal suspend fun saveKeeperDust(activity: MidnightTestWalletActivity, walletDust: String) {
    // Fees are fetched only after a successful save; a failed fetch leaves keeperFees unchanged.
    val saved = SignalMessaging.setKeeperDustAddress(walletDust)
    activity.keeperSaved = saved.isSuccess
    if (saved.isSuccess) {
        SignalMessaging.feesCovered().onSuccess { activity.keeperFees = it }
    }
}
