package com.renvotro.midnightmessenger.wallet

import android.content.Context

/**
 * The one test-wallet store the open wallet screen works on. Recovery restores into it in place
 * or, when that fails, retires it so that the next screen opens a fresh store.
 */
internal object MidnightTestStorePool {
    private var pooled: MidnightTestWalletStore? = null
    private var replacing = false
    private var restoring = false

    /** The pooled store, opened on first use. */
    @Synchronized
    fun store(context: Context): MidnightTestWalletStore =
        pooled ?: MidnightTestWalletStore(context.applicationContext).also { pooled = it }

    /** The pooled store, if it holds a wallet that recovery may replace. */
    @Synchronized
    fun peekForRecovery(context: Context): MidnightTestWalletStore? =
        pooled?.takeIf { MidnightTestWalletStore.existsFor(context, it.network) }

    /** Retires the pooled store; the next restore replaces the wallet in a fresh one. */
    @Synchronized
    fun resetForReplacement(context: Context) {
        pooled = null
        replacing = MidnightTestWalletStore.existsFor(context, MidnightNetworkConfig.ACTIVE)
    }

    /** Seals [entropy] as the test wallet and pools the store that holds it. */
    fun restore(context: Context, entropy: ByteArray): WalletRestoreResult {
        val (store, replace) = synchronized(this) {
            if (restoring) return WalletRestoreResult.Closing
            restoring = true
            store(context) to replacing
        }
        try {
            val restored = MidnightTestWalletStore.withInitLock(store) { current ->
                runCatching { current.restore(entropy, replace) }.isSuccess
            }
            if (!restored) return WalletRestoreResult.Unavailable
            synchronized(this) { replacing = false }
            return WalletRestoreResult.Restored
        } finally {
            synchronized(this) { restoring = false }
        }
    }
}
