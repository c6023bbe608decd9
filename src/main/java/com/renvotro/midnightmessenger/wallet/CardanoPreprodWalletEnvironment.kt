/*
 * Declares the services the test-network wallet screens depend on: the vault store, two time
 * sources, cipher setup, biometric prompts, and factories for recovery discovery, quotes, the
 * payment journal, transport and appearance. It is AutoCloseable, so its owner must close it.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.fragment.app.FragmentActivity

import com.renvotro.midnightmessenger.ui.AppearancePreferences

interface CardanoPreprodWalletEnvironment : AutoCloseable {
    val store: CardanoPreprodVaultStore
    val paymentUiEnabled: Boolean

    fun elapsed(): Long

    fun clock(): Long

    /**
     * Unlock passes the encrypted key read for the selected index and zeroes that array right
     * after this returns, so an implementation that keeps the array will later see only zeros.
     */
    fun prepareCipher(selected: CardanoVaultIndex, bytes: ByteArray): javax.crypto.Cipher

    fun prompt(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        cipher: javax.crypto.Cipher,
        success: (javax.crypto.Cipher) -> Unit,
        error: () -> Unit,
    ): Prompt

    fun canAuthenticate(): Boolean

    fun setup(
        activity: FragmentActivity,
        recover: Boolean,
    )

    fun discovery(): CardanoPreprodRecoveryDiscovery

    fun quoteReader(): CardanoPreprodAccountQuoteReader

    fun journal(): CardanoPreprodPaymentJournal

    fun transport(): CardanoPreprodPaymentTransport

    fun appearance(): AppearancePreferences

    interface Prompt {
        fun authenticate()
        fun cancelAuthentication()
    }
}
