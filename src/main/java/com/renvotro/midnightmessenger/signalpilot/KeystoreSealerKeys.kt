package com.renvotro.midnightmessenger.signalpilot

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * An AES-GCM key in the Android Keystore, looked up by alias.
 */
object KeystoreSealerKeys {
    private const val PROVIDER = "AndroidKeyStore"

    /** The key for [alias], created on first use. */
    fun getOrCreate(alias: String): SecretKey {
        // load(null) initializes the Android Keystore; there is no file or password to read.
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // Only keystore-generated IVs are accepted for encryption.
            .setRandomizedEncryptionRequired(true)
            .build()
        // Generating through the AndroidKeyStore provider creates the key inside the keystore
        // under the spec's alias. Its material is not returned as raw bytes.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
            .apply { init(spec) }
            .generateKey()
    }

    /** Deletes the key, so anything sealed under it is unrecoverable. */
    fun delete(alias: String) {
        KeyStore.getInstance(PROVIDER).apply { load(null) }.deleteEntry(alias)
    }
}
