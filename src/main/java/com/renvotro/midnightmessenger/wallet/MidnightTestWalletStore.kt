package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android-only custody for the test wallet: the entropy, the SDK wallet's
 * checkpoint, the core credential and the DID keys are sealed under an
 * Android Keystore AES-GCM key; addresses are kept as plain JSON.
 */
class MidnightTestWalletStore(
    context: Context,
    profile: String? = null,
    val network: MidnightNetworkConfig.Network = MidnightNetworkConfig.ACTIVE,
) {

    private val alias = network.walletKeyAlias
    private val purposeEntropy = "${network.walletPurpose}/entropy/v1"
    private val purposeCheckpoint = "${network.walletPurpose}/checkpoint/v1"
    /**
     * A null profile uses the bare network directory. Otherwise letters and digits only are kept,
     * cut to 16, and appended as "-lab-<x>", so "a/b c" gives "-lab-abc".
     */
    private val dir = File(
        context.noBackupFilesDir,
        network.walletDirectory + profile
            ?.filter { it.isLetterOrDigit() }?.take(16)?.let { "-lab-$it" }.orEmpty(),
    )
        .also { it.mkdirs() }

    private val entropyFile = AtomicFile(File(dir, "entropy.sealed"))
    private val checkpointFile = AtomicFile(File(dir, "checkpoint.sealed"))
    private val addressesFile = File(dir, "addresses.json")
    private val createdFile = File(dir, "created.at")
    private val backedUpFile = File(dir, "backed-up.at")
    private val purposeCredential = "${network.walletPurpose}/verified-core/credential/v1"
    private val purposeDidKeys = "${network.walletPurpose}/did-keys/v1"
    private val credentialFile = AtomicFile(File(dir, "verified-core.sealed"))
    private val didKeysFile = AtomicFile(File(dir, "did-keys.sealed"))

    fun exists(): Boolean = entropyFile.baseFile.exists()

    /** Generates fresh 32-byte entropy, seals it and records the creation time. */
    @Synchronized
    fun create() {
        check(!exists()) { "A test wallet already exists" }
        // The entropy is zeroed even when sealing or writing throws.
        val entropy = ByteArray(32).also { SecureRandom().nextBytes(it) }
        try {
            write(entropyFile, seal(entropy, purposeEntropy))
        } finally {
            entropy.fill(0)
        }
        // This is written after the sealed entropy. A crash in between leaves a wallet whose
        // createdAt() is null.
        createdFile.writeText(System.currentTimeMillis().toString())
    }

    @Synchronized
    fun createdAt(): Long? = createdFile.takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull()

    // ---- Backup ----
    @Synchronized
    fun backedUp(): Boolean = backedUpFile.exists()

    @Synchronized
    fun markBackedUp() = backedUpFile.writeText(System.currentTimeMillis().toString())

    /** Phrase material: the unsealed 32-byte entropy. */
    @Synchronized
    fun entropyForBackup(): ByteArray = entropyFile.readFully().let { open(it, purposeEntropy) }

    // ---- Restore: replaces the sealed entropy and drops the state that
    // belonged to the previous wallet. `replace` allows overwriting an
    // existing wallet. ----
    @Synchronized
    fun restore(entropy: ByteArray, replace: Boolean) {
        require(entropy.size == 32) { "entropy length rejected" }
        check(replace || !exists()) { "A test wallet already exists" }
        write(entropyFile, seal(entropy, purposeEntropy))
        // These belong to the replaced wallet. The creation time is unknown after a restore, so it
        // is dropped.
        checkpointFile.delete()
        addressesFile.delete()
        createdFile.delete()
        // The user supplied the entropy, so the wallet counts as backed up.
        backedUpFile.writeText(System.currentTimeMillis().toString()) // backup known: restored
    }

    /** Makes sure this network's Keystore key exists, so the store can seal. */
    @Synchronized
    fun initialize() {
        key()
    }

    /**
     * Restores [entropy] over this store's wallet in place. False when it could not be sealed
     * here, for instance because the Keystore key was lost.
     */
    fun restoreFromEntropy(entropy: ByteArray): Boolean =
        runCatching { restore(entropy, replace = true) }.isSuccess

    /** Derives the SDK seed from the sealed entropy. */
    @Synchronized
    fun seed(): ByteArray =
        MidnightSdkSeed.fromEntropy(VaultSecret(open(entropyFile.readFully(), purposeEntropy)))
            .consume { it.copyOf() }

    // ---- Checkpoint: the SDK wallet's sealed state snapshot ----
    @Synchronized
    fun saveCheckpoint(state: String) {
        val bytes = state.toByteArray(Charsets.UTF_8)
        try {
            write(checkpointFile, seal(bytes, purposeCheckpoint))
        } finally {
            bytes.fill(0)
        }
    }

    /** Null = no checkpoint OR one that cannot be opened. */
    @Synchronized
    fun checkpoint(): String? {
        if (!checkpointFile.baseFile.exists()) return null
        // Tampered data, or a missing or changed Keystore key, reads as null instead of throwing.
        return runCatching {
            String(open(checkpointFile.readFully(), purposeCheckpoint), Charsets.UTF_8)
        }.getOrNull()
    }

    @Synchronized
    fun discardCheckpoint() = checkpointFile.delete()

    // ---- Addresses (plaintext) ----
    @Synchronized
    fun saveAddresses(json: String) = addressesFile.writeText(json)

    @Synchronized
    fun addresses(): String? = addressesFile.takeIf(File::exists)?.readText()

    // ---- Midnight core credential: sealed; a record that cannot be opened
    // reads as absent. ----
    @Synchronized
    fun saveCredential(held: String) {
        val bytes = held.toByteArray(Charsets.UTF_8)
        try {
            write(credentialFile, seal(bytes, purposeCredential))
        } finally {
            bytes.fill(0)
        }
    }

    @Synchronized
    fun credential(): String? {
        if (!credentialFile.baseFile.exists()) return null
        return runCatching {
            String(open(credentialFile.readFully(), purposeCredential), Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * This only checks that the file exists, so it can be true while credential() returns null.
     */
    @Synchronized
    fun hasCredential(): Boolean = credentialFile.baseFile.exists()

    @Synchronized
    fun deleteCredential() = credentialFile.delete()

    // ---- DID key material: 96 random bytes, generated on first use and
    // sealed like the rest. ----
    @Synchronized
    fun didKeys(): ByteArray {
        if (didKeysFile.baseFile.exists()) {
            val existing = open(didKeysFile.readFully(), purposeDidKeys)
            // A wrong length throws rather than regenerating, so existing DID keys are never
            // silently replaced.
            check(existing.size == 96) { "did keys damaged" }
            return existing
        }
        val fresh = ByteArray(96).also { SecureRandom().nextBytes(it) }
        write(didKeysFile, seal(fresh, purposeDidKeys))
        return fresh
    }

    @Synchronized
    fun hasDidKeys(): Boolean = didKeysFile.baseFile.exists()

    /**
     * On any failure the pending write is abandoned and the previous file content stays.
     */
    private fun write(file: AtomicFile, bytes: ByteArray) {
        val out = file.startWrite()
        try {
            out.write(bytes)
            file.finishWrite(out)
        } catch (t: Throwable) {
            file.failWrite(out)
            throw t
        }
    }

    // ---- Keystore seal: AAD = per-record purpose; nonce self-contained. ----

    private fun key(): SecretKey {
        // The key is created on first use under the per-network alias. Later calls reuse it, so
        // every record stays openable.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    private fun seal(plain: ByteArray, purpose: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The purpose is bound as AAD. A record copied into another slot, or sealed for another
        // network, fails tag verification.
        cipher.updateAAD(purpose.toByteArray(Charsets.UTF_8))
        // Sealed layout is IV, then ciphertext, then the 16-byte tag. Randomized encryption is
        // required, so the Keystore picks the IV and it must be stored with the record.
        return cipher.iv + cipher.doFinal(plain)
    }

    private fun open(sealed: ByteArray, purpose: String): ByteArray {
        // 12-byte IV plus 16-byte tag. The check is strict, so a record holding no plaintext bytes
        // is rejected too.
        require(sealed.size > 12 + 16) { "sealed record too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag and 12-byte IV must match the layout that seal writes.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, 12))
        cipher.updateAAD(purpose.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    /**
     * These are fixed to PREPROD whatever network an instance uses.
     */
    companion object {
        /** The PREPROD wallet directory and Keystore alias. */
        internal val DIRECTORY =
            MidnightNetworkConfig.Network.PREPROD.walletDirectory
        internal val ALIAS = MidnightNetworkConfig.Network.PREPROD.walletKeyAlias

        /**
         * The profile suffix is ignored, so only the default directory for the network is checked.
         */
        fun existsFor(context: Context, network: MidnightNetworkConfig.Network): Boolean =
            File(File(context.noBackupFilesDir, network.walletDirectory), "entropy.sealed").exists()

        @PublishedApi
        internal val INIT_LOCK = Any()

        /** Runs [block] on [store] while no other store is being set up or replaced. */
        internal inline fun <T> withInitLock(store: MidnightTestWalletStore, block: (MidnightTestWalletStore) -> T): T =
            synchronized(INIT_LOCK) { block(store) }
    }
}
