package com.renvotro.midnightmessenger.personalai

import java.security.KeyStore

/** [GcmSealer] backed by an Android Keystore key under its own alias. */
object KeystorePersonalAiSealer : GcmSealer(keyProvider = { personalAiKeystoreKey() }) {
    const val ALIAS = "midnight_select_personal_ai_v1"

    override fun deleteKey() {
        // Any keystore failure is swallowed, so deleteKey never throws.
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(ALIAS)
        }
    }
}
