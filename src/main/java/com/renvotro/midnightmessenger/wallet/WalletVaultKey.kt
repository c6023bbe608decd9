/*
 * Creates and loads an Android Keystore AES-256 key for the vault and returns GCM ciphers preset
 * with the domain's associated data. create runs once per alias, after which prepareSeal and
 * prepareOpen feed WalletVaultEnvelope.seal and open.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class WalletVaultKey(private val alias: String, private val domain: WalletVaultDomain = WalletVaultDomain.CARDANO_LOCAL) {
    private fun keys() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    fun create(): SecretKey = synchronized(lock) {
        // Fails instead of generating over an existing alias, which would leave a vault sealed
        // under the old key unopenable.
        check(!keys().containsAlias(alias)) { "Vault key already exists" }
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true)
        // A zero timeout on R and later, or -1 before it, means every use needs its own strong
        // authentication, and enrolling a new biometric invalidates the key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
        else @Suppress("DEPRECATION") spec.setUserAuthenticationValidityDurationSeconds(-1)
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").apply { init(spec.build()) }.generateKey()
    }
    private fun existing(): SecretKey = (keys().getKey(alias, null) as? SecretKey) ?: throw IllegalStateException("Vault key unavailable; recovery required")
    /**
     * Randomized encryption lets the keystore choose the IV, which seal then copies into the
     * envelope.
     */
    fun prepareSeal(): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, existing()); updateAAD(domain.aad) }
    /**
     * Reads the IV from bytes 4 to 15 with a 128-bit tag, and associated data from a different
     * domain makes doFinal fail.
     */
    fun prepareOpen(envelope: ByteArray): Cipher { WalletVaultEnvelope.validate(envelope); return Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, existing(), GCMParameterSpec(128, envelope, 4, 12)); updateAAD(domain.aad) } }
    companion object { private val lock = Any() }
}
