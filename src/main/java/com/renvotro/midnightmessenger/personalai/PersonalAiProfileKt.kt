@file:JvmName("PersonalAiProfileKt")

package com.renvotro.midnightmessenger.personalai

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.renvotro.midnightmessenger.ai.LearningDecision
import com.renvotro.midnightmessenger.ai.WritingStyleLearner
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** The Keystore key that seals the profile at rest. Never exported. */
private const val PERSONAL_AI_KEY_ALIAS = "midnight_select_personal_ai_v1"

/** Loads the AES-256-GCM Keystore key, creating it on first use. */
fun personalAiKeystoreKey(): SecretKey = synchronized(KeystorePersonalAiSealer) {
    // The lock makes the lookup and the generation one step, so two first calls can't each create
    // a key under the alias. load(null) must run before the store can be queried.
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(PERSONAL_AI_KEY_ALIAS, null) as? SecretKey)?.let { return it }

    val generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
    )
    // Randomized encryption with GCM lets the Keystore pick a fresh IV on every encrypt. Opening
    // needs the IV that sealing produced.
    generator.init(
        KeyGenParameterSpec.Builder(
            PERSONAL_AI_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
    )
    // The key is stored under the alias, so later calls take the lookup path.
    generator.generateKey()
}

/** Whether the style learner would treat [text] as sensitive. */
fun personalAiSensitive(text: String): Boolean =
    WritingStyleLearner.decision(true, text) == LearningDecision.SENSITIVE
