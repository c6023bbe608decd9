/*
 * Supplies the Android side of the Cardano preprod wallet environment: clocks, a strong-biometric
 * check, the vault store, and new journal, quote reader, discovery and HTTPS transport objects on
 * each call. For unlocking, prepareCipher gets a cipher from the selected vault's key, and prompt
 * binds that cipher to a BiometricPrompt. Only a successful authentication hands the cipher to the
 * caller.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.AppearancePreferences
import javax.crypto.Cipher

class AndroidCardanoPreprodWalletEnvironment(
    private val context: Context,
) : CardanoPreprodWalletEnvironment {
    /**
     * Starts false; nothing in this class assigns it.
     */
    override var paymentUiEnabled = false
        private set
    override val store = CardanoPreprodVaultStore(context)
    /**
     * Builds a new store over the "MainActivity" preferences on every call, so each call reads the
     * current saved values.
     */
    override fun appearance(): AppearancePreferences = AndroidAppearanceStore(
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE),
    ).load()

    /**
     * Counts from boot, including deep sleep, and is unaffected by wall-clock changes, which suits
     * measuring intervals.
     */
    override fun elapsed() = SystemClock.elapsedRealtime()
    override fun clock() = System.currentTimeMillis()
    /**
     * Only strong biometrics count; any other status, such as none enrolled or no hardware, gives
     * false.
     */
    override fun canAuthenticate() = BiometricManager.from(context).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG,
    ) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Throws IllegalStateException when the selected vault has no id.
     */
    override fun prepareCipher(selected: CardanoVaultIndex, bytes: ByteArray) =
        store.key(checkNotNull(selected.id))
            .prepareOpen(bytes)

    override fun journal() = CardanoPreprodPaymentJournal(context)
    override fun quoteReader() = CardanoPreprodAccountQuoteReader()
    override fun discovery() = CardanoPreprodRecoveryDiscovery()
    override fun transport(): CardanoPreprodPaymentTransport = CardanoPreprodPaymentHttps()
    /**
     * The mode extra is "restore" when recover is true and "create" otherwise.
     */
    override fun setup(activity: FragmentActivity, recover: Boolean) {
        activity.startActivity(
            Intent(activity, CardanoWalletSetupActivity::class.java)
                .putExtra("cardanoPreprodSetup", true)
                .putExtra("mode", if (recover) "restore" else "create"),
        )
    }

    /**
     * Builds the prompt at once but shows nothing until authenticate is called. Callbacks run on
     * the main thread. A single unrecognised attempt does not call error, so the prompt stays
     * open.
     */
    override fun prompt(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        cipher: Cipher,
        success: (Cipher) -> Unit,
        error: () -> Unit,
    ): CardanoPreprodWalletEnvironment.Prompt = run {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                // A result that carries no crypto object counts as an error.
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult,
                ) = result.cryptoObject?.cipher?.let(success) ?: error()

                // Every error code reaches error(), including the user pressing the "Cancel"
                // negative button.
                override fun onAuthenticationError(code: Int, message: CharSequence) = error()
            },
        )
        object : CardanoPreprodWalletEnvironment.Prompt {
            override fun authenticate() = prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG,
                    )
                    .setNegativeButtonText("Cancel")
                    .build(),
                BiometricPrompt.CryptoObject(cipher),
            )
            override fun cancelAuthentication() = prompt.cancelAuthentication()
        }
    }
    /**
     * Nothing is held open, so closing does nothing.
     */
    override fun close() = Unit
}
