package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.bip39.MnemonicCode
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Recovery tooling for the wallet's single root secret, the 32-byte BIP-39
 * entropy.
 *
 * Two user-facing jobs:
 *
 * 1. **The 24 words.** Encoding goes through [MnemonicCode] so the words are
 *    canonical BIP-39. [checkPasses] rides on top: the user retypes three
 *    randomly chosen words as a typo catch.
 *
 * 2. **The encrypted backup file.** JSON, using PBKDF2-HMAC-SHA256 stretching
 *    and AES-256-GCM. Every parameter that can downgrade security is
 *    authenticated as AAD, so an attacker editing "iterations": 1 in the file
 *    breaks decryption rather than weakening it.
 *
 * Plaintext only exists as a local ByteArray here.
 */
object MidnightWalletRecovery {

    /**
     * These names are written into the file and bound into the AAD. Changing either makes every
     * existing backup fail to import.
     */
    const val CIPHER = "AES-256-GCM"
    const val KDF = "PBKDF2-HMAC-SHA256"

    /** Default PBKDF2-HMAC-SHA256 iteration count, also the import floor. */
    const val ITERATIONS = 600_000

    /** Ceiling accepted on IMPORT: keeps an edited file from turning import
     * into a CPU denial of service. */
    private const val MAX_ITERATIONS = 10_000_000

    /** Minimum passphrase length for an export. */
    const val MIN_PASSPHRASE = 12

    /** Distinct positions the user is asked to retype. */
    const val CHECK_COUNT = 3

    /** The phrase carries the full 256-bit entropy. */
    const val WORD_COUNT = 24

    /**
     * Also part of the AAD, so renaming it orphans old backups.
     */
    const val FORMAT = "midnight-select-wallet-backup"
    const val VERSION = 1
    const val MIME = "application/octet-stream"

    /** Network label written into the file and checked on import. */
    val NETWORK: String get() = MidnightNetworkConfig.ACTIVE.id

    enum class Strength { TOO_SHORT, FAIR, STRONG }

    /** Import failures the UI must distinguish (different remedies). */
    sealed class ImportError(message: String) : Exception(message) {
        /** Network mismatch. The legacy "preprod" label gets its own
         * actionable line instead. */
        class WrongNetwork(found: String? = null) : ImportError(
            if (found == "preprod")
                "This backup is of the older Preprod test wallet. The test " +
                    "wallet now uses ${MidnightNetworkConfig.ACTIVE.label}, " +
                    "which needs its own wallet: create a new one."
            else
                "This backup is for a different network."
        )

        /** Wrong passphrase OR a truncated/bit-flipped file: GCM cannot tell
         * and must not say which. */
        class WrongPassphraseOrDamaged : ImportError(
            "That passphrase didn't open this backup, or the file was changed."
        )

        /** Not a wallet backup at all. */
        class NotABackup : ImportError("This isn't a CarrierMSG wallet backup.")
        /** Valid format, version this build doesn't understand. */
        class NewerVersion : ImportError(
            "This backup was made by a newer CarrierMSG. Update the app, then try again."
        )
    }

    // ---- the 24 words ----

    /** Entropy (32 bytes) rendered as the canonical 24 BIP-39 words. */
    fun words(entropy: ByteArray): List<String> {
        require(entropy.size == 32) { "entropy length rejected" }
        val words = MnemonicCode.INSTANCE.toMnemonic(entropy)
        if (words.size != WORD_COUNT) error("Check failed.")
        return words
    }

    /** Words to entropy, or null for anything that isn't exactly 24 valid
     * BIP-39 words (checksum included: a single mistyped word fails here). */
    fun entropy(typed: String): ByteArray? {
        // Empty or blank input filters down to zero words and returns null.
        val list = typed.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (list.size != WORD_COUNT) return null
        // toEntropy throws on an unknown word or a bad checksum, and that becomes null.
        return runCatching { MnemonicCode.INSTANCE.toEntropy(list) }
            .getOrNull()
            ?.takeIf { it.size == 32 }
    }

    /** [CHECK_COUNT] distinct ascending positions in 0 until WORD_COUNT. */
    fun checkPositions(random: SecureRandom = SecureRandom()): List<Int> =
        sortedSetOf<Int>().apply { while (size < CHECK_COUNT) add(random.nextInt(WORD_COUNT)) }.toList()

    /** True when every typed answer (trimmed and lowercased) matches [words]
     * at [positions]. */
    fun checkPasses(words: List<String>, positions: List<Int>, answers: List<String>): Boolean {
        // Exactly CHECK_COUNT positions with one answer each, or the check fails.
        if (positions.size != CHECK_COUNT || answers.size != positions.size) return false
        if (positions.toSet().size != positions.size) return false // duplicate position
        return positions.indices.all { i ->
            positions[i] in words.indices &&
                answers[i].trim().lowercase() == words[positions[i]]
        }
    }

    // ---- passphrase strength (heuristic, not a promise) ----

    /** Length AND variety thresholds: the meter guides rather than judges. */
    fun strength(passphrase: CharArray): Strength {
        // Below 12 characters, variety doesn't matter.
        if (passphrase.size < MIN_PASSPHRASE) return Strength.TOO_SHORT
        val classes = listOf<(Char) -> Boolean>(
            Char::isLowerCase, Char::isUpperCase, Char::isDigit,
            { c: Char -> !c.isLetterOrDigit() },
        ).count { pred -> passphrase.any(pred) }
        val distinct = passphrase.toSet().size
        return when {
            // Length alone is enough when variety is present. "abcdefghijklmnop" (16 chars, 16
            // distinct) is STRONG, while "aaaabbbbccccdddd" (4 distinct) stays FAIR.
            passphrase.size >= 16 && distinct >= 8 -> Strength.STRONG
            // Shorter phrases need three character classes. "Abcdefgh1234" has 3 classes and 12
            // distinct, so it is STRONG.
            classes >= 3 && distinct >= 8 -> Strength.STRONG
            else -> Strength.FAIR
        }
    }

    // ---- encrypted backup file ----

    /**
     * Encrypts [entropy] into backup JSON bytes. [random], [iterations],
     * [createdAtMillis] and [network] can be supplied by the caller.
     */
    fun exportBackup(
        entropy: ByteArray,
        passphrase: CharArray,
        random: SecureRandom = SecureRandom(),
        iterations: Int = ITERATIONS,
        createdAtMillis: Long = System.currentTimeMillis(),
        network: String = NETWORK,
    ): ByteArray {
        require(entropy.size == 32) { "entropy length rejected" }
        require(passphrase.size >= MIN_PASSPHRASE) { "passphrase too short" }
        // A fresh salt per export gives every file its own key. Import accepts only 16-byte salts
        // and 12-byte nonces.
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val key = deriveKey(passphrase, salt, iterations)
        val ct = try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                // AAD must be supplied before doFinal. It binds version, network and iteration
                // count to the tag.
                updateAAD(aad(VERSION, network, iterations))
                doFinal(entropy)
            }
        } finally {
            key.fill(0) // derived key is secret material: don't leave it behind
        }
        val encoder = Base64.getEncoder()
        val json = JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("network", network)
            .put("created", createdAtMillis / 1000)
            .put("kdf", JSONObject()
                .put("name", KDF)
                .put("iterations", iterations)
                .put("salt", encoder.encodeToString(salt)))
            .put("cipher", JSONObject()
                .put("name", CIPHER)
                .put("nonce", encoder.encodeToString(nonce)))
            .put("ciphertext", encoder.encodeToString(ct))
        return json.toString(2).toByteArray(Charsets.UTF_8)
    }

    /**
     * Decrypts a backup file back to the 32 entropy bytes.
     *
     * @param minIterations authoritative even if the file is edited downward
     *   ("iterations": 1); authenticated by the GCM tag too, so editing breaks
     *   decryption first and this check second.
     * @param expectedNetwork the network the file must name.
     * @throws ImportError for every user-facing failure mode.
     */
    fun importBackup(
        file: ByteArray,
        passphrase: CharArray,
        minIterations: Int = ITERATIONS,
        expectedNetwork: String = NETWORK,
    ): ByteArray {
        // Cap before parsing.
        if (file.size > 16 * 1024) throw ImportError.NotABackup()
        // Any parse failure, including non-object JSON, becomes NotABackup.
        val root = runCatching { JSONObject(file.toString(Charsets.UTF_8)) }.getOrNull()
            ?: throw ImportError.NotABackup()
        if (root.optString("format") != FORMAT) throw ImportError.NotABackup()
        val version = root.optInt("version", -1)
        // A version higher than ours gets the update remedy. A missing version reads as -1, and it
        // and any other non-current value are not a backup.
        if (version > VERSION) throw ImportError.NewerVersion()
        if (version != VERSION) throw ImportError.NotABackup()
        val network = root.optString("network")
        // The found label is passed on so WrongNetwork can give its own message for "preprod". A
        // missing label reads as "" and mismatches.
        if (network != expectedNetwork) throw ImportError.WrongNetwork(network)

        val kdf = root.optJSONObject("kdf") ?: throw ImportError.NotABackup()
        val cipher = root.optJSONObject("cipher") ?: throw ImportError.NotABackup()
        if (kdf.optString("name") != KDF || cipher.optString("name") != CIPHER) {
            throw ImportError.NotABackup()
        }
        val iterations = kdf.optInt("iterations", -1)
        // A missing count reads as -1 and fails the floor. The ceiling bounds how long a
        // hand-edited file can make derivation run.
        if (iterations < minIterations || iterations > MAX_ITERATIONS) {
            throw ImportError.NotABackup()
        }
        // getString throws on a missing key and decode throws on bad Base64. Both become null and
        // end up as NotABackup.
        val salt = runCatching { Base64.getDecoder().decode(kdf.getString("salt")) }.getOrNull()
        val nonce = runCatching { Base64.getDecoder().decode(cipher.getString("nonce")) }.getOrNull()
        val ct = runCatching { Base64.getDecoder().decode(root.getString("ciphertext")) }.getOrNull()
        // Ciphertext is the 32 entropy bytes plus the 16-byte GCM tag (128 bits), so exactly 48
        // bytes. Any other length is rejected before the expensive key derivation.
        if (salt == null || salt.size != 16 || nonce == null || nonce.size != 12 ||
            ct == null || ct.size != 48
        ) {
            throw ImportError.NotABackup()
        }

        val key = deriveKey(passphrase, salt, iterations)
        try {
            val plaintext = runCatching {
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                    // The AAD is rebuilt from the file's own values, which were already checked
                    // above, so an untouched file reproduces the exact bytes used on export.
                    updateAAD(aad(version, network, iterations))
                    doFinal(ct)
                }
            }.getOrNull() ?: throw ImportError.WrongPassphraseOrDamaged()
            // Rejected plaintext is zeroed before throwing so it doesn't linger.
            if (plaintext.size != 32) {
                plaintext.fill(0)
                throw ImportError.WrongPassphraseOrDamaged()
            }
            return plaintext
        } finally {
            // Runs on every exit, including the thrown import errors.
            key.fill(0)
        }
    }

    /** Canonical associated data: every downgradeable parameter, in one
     * byte-exact string. Editing ANY of them breaks the GCM tag. */
    private fun aad(version: Int, network: String, iterations: Int): ByteArray =
        "$FORMAT|v$version|$network|$KDF|$iterations|$CIPHER".toByteArray(Charsets.UTF_8)

    /**
     * PBKDF2-HMAC-SHA256 over the passphrase, normalized to NFC first so
     * composed and decomposed forms of the same text derive the same key.
     * Internal (not private) so it can be called from elsewhere in the module.
     */
    internal fun deriveKey(passphrase: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        // A composed é and e plus a combining accent both normalize to the same chars, so they
        // derive the same key.
        val normalized = java.text.Normalizer.normalize(
            java.nio.CharBuffer.wrap(passphrase), java.text.Normalizer.Form.NFC
        ).toCharArray()
        // 256-bit output matches the AES-256 key size.
        val spec = PBEKeySpec(normalized, salt, iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally {
            // Clears the spec's own copy of the password chars.
            spec.clearPassword()
            normalized.fill('\u0000') // the normalized copy holds the passphrase too
        }
    }

}
