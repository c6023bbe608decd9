/*
 * Manages an AES-256/GCM key in Android Keystore that needs user authentication for every use, so
 * an encryption that succeeds shows the user has just authenticated. prepare fetches or creates
 * the key and returns an initialised cipher with the key state. After the prompt, proves runs that
 * cipher on a random probe. delete removes the key, and renew removes it and then generates a
 * fresh one.
 */
package com.renvotro.midnightmessenger.privacy

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Owns the non-exportable AES/GCM key that binds app unlock to a fresh
 * authentication.
 */
class AppUnlockKey(private val alias: String = ALIAS) {
    /**
     * Loading with null opens the Keystore provider, which takes no stream or password.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(STORE).apply { load(null) }

    /**
     * Obtains the key, creating it on demand, and returns an initialised GCM
     * encryption cipher together with the key state.
     */
    fun prepare(): Pair<AppUnlockKeyPolicy.KeyState, Cipher?> {
        if (Build.VERSION.SDK_INT < AppUnlockKeyPolicy.MIN_SDK) {
            return AppUnlockKeyPolicy.KeyState.UNAVAILABLE to null
        }
        return try {
            // getKey returns null when no entry exists, so the first call generates the key.
            val key = keyStore().getKey(alias, null) as? SecretKey
                ?: create()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // In ENCRYPT_MODE the provider chooses a random GCM IV, so none is passed in.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            AppUnlockKeyPolicy.KeyState.READY to cipher
        } catch (_: KeyPermanentlyInvalidatedException) {
            // This path is reached when biometric enrolment has changed since the key was created.
            // This catch must come before the generic one, which would otherwise match it too.
            AppUnlockKeyPolicy.KeyState.INVALIDATED to null
        } catch (_: Exception) {
            AppUnlockKeyPolicy.KeyState.UNAVAILABLE to null
        }
    }

    /** True only if the cipher can encrypt a random probe. */
    fun proves(cipher: Cipher?): Boolean {
        if (cipher == null) return false
        val probe = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return try {
            // With GCM the output is the 32 probe bytes plus a 16-byte tag, 48 bytes in all. Using
            // the key without a fresh authentication throws, and the catch returns false.
            cipher.doFinal(probe).isNotEmpty()
        } catch (_: Exception) {
            false
        } finally {
            // The probe is zeroed on both success and failure.
            probe.fill(0)
        }
    }

    /** Replaces the key with a freshly generated one. */
    fun renew() {
        if (Build.VERSION.SDK_INT < AppUnlockKeyPolicy.MIN_SDK) return
        // Failures are swallowed. If delete succeeds and create fails, no key is left, and the
        // next prepare tries to create one again.
        runCatching { delete(); create() }
    }

    fun delete() {
        runCatching { keyStore().deleteEntry(alias) }
    }

    private fun create(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE)
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // A timeout of 0 requires authentication for each operation, by strong biometric or device
        // credential.
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
        }
        generator.init(builder.build())
        return generator.generateKey()
    }

    companion object {
        const val ALIAS = "carriermsg_app_unlock_v1"
        private const val STORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
