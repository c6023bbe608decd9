package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * The phone's fingerprint, for screens that open the wallet key with BiometricPrompt. Robolectric's
 * prompt answers success without the CryptoObject it was shown; a phone hands that object back,
 * and the wallet screens insist on it. [approve] answers the screen's open prompt as the phone does.
 */
object FingerprintStandIn {
    fun enroll(context: Context) {
        val manager = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        manager.setCanAuthenticate(true)
        manager.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

    private fun field(activity: FragmentActivity, name: String): Any? {
        val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
        return BiometricViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }.get(model)
    }

    /** Whether the screen has shown its prompt with the key it wants opened. */
    fun prompted(activity: FragmentActivity) = field(activity, "mCryptoObject") != null

    fun approve(activity: FragmentActivity) {
        fun field(name: String) = field(activity, name)
        val callback = field("mClientCallback") as BiometricPrompt.AuthenticationCallback
        val shown = field("mCryptoObject") as BiometricPrompt.CryptoObject?
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(shown, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        // The prompt is answered: the next one shows its own key.
        BiometricViewModel::class.java.getDeclaredField("mCryptoObject").apply { isAccessible = true }
            .set(ViewModelProvider(activity)[BiometricViewModel::class.java], null)
        callback.onAuthenticationSucceeded(result)
    }
}
