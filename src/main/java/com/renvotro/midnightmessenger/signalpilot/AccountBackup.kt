package com.renvotro.midnightmessenger.signalpilot

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Client-side crypto for the account-data backup. Two layers sit around a single random 32-byte
 * backup master key (BMK):
 *
 *  • a Wrap: the BMK AES-GCM-wrapped under an HKDF of a per-credential secret (recovery code,
 *    passkey PRF output, or a password-derived secret), bound to kind and account id via AAD;
 *  • the key blob: a version-prefixed AES-GCM blob sealed directly under the raw BMK, bound to the
 *    account id via AAD.
 */
object AccountBackup {

    enum class Kind(val wire: String) {
        RECOVERY("recovery"),
        PASSKEY("passkey"),
        PASSWORD("password");

        companion object {
            fun of(wire: String): Kind? {
                // "recovery-previous" layers are opened as recovery layers.
                if (wire == "recovery-previous") return RECOVERY
                // Unknown strings give null, which unwrap turns into a BackupException.
                return entries.firstOrNull { it.wire == wire }
            }
        }
    }

    private val INFO = mapOf(
        Kind.RECOVERY to "midnight-select/backup-wrap/v1",
        Kind.PASSKEY to "midnight-select/backup-wrap-passkey/v1",
        Kind.PASSWORD to "midnight-select/backup-wrap-password/v1",
    )
    private const val WRAP_LABEL = "midnight-select/backup-wrap/v1"

    const val KEY_BYTES = 32
    const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    const val BLOB_VERSION: Byte = 1

    /** the fixed, app-wide PRF input for passkeys: SHA-256 of a fixed label. */
    val PRF_INPUT: ByteArray =
        java.security.MessageDigest.getInstance("SHA-256").digest("midnight-select/passkey-prf/v1".toByteArray(Charsets.UTF_8))

    /** a fresh random 32-byte backup master key. */
    fun newKey(random: SecureRandom = SecureRandom()): ByteArray = ByteArray(KEY_BYTES).also { random.nextBytes(it) }

    /**
     * 32 bytes out, so every derived key is an AES-256 key.
     */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray =
        org.signal.libsignal.protocol.kdf.HKDF.deriveSecrets(ikm, salt, info.toByteArray(Charsets.UTF_8), KEY_BYTES)

    /**
     * AAD is built from the Kind, not the stored string, so a "recovery-previous" layer is checked
     * against the "recovery" AAD; a layer moved to another kind or account fails the tag check.
     */
    private fun aad(kind: Kind, accountId: String): ByteArray =
        "$WRAP_LABEL|${kind.wire}|$accountId".toByteArray(Charsets.UTF_8)

    /**
     * A fresh Cipher per call; each encryption draws a new random 12-byte nonce, because a nonce
     * must never repeat under one key.
     */
    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        updateAAD(aad)
    }

    // one credential-derived wrap layer of the BMK: wrapped = nonce + ciphertext+tag.
    fun wrap(kind: Kind, bmk: ByteArray, secret: ByteArray, accountId: String, id: String = "current", random: SecureRandom = SecureRandom()): Wrap {
        require(bmk.size == KEY_BYTES && secret.isNotEmpty())
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        // Per-kind info strings make one secret yield different keys per kind; the random salt
        // makes each wrap's key distinct.
        val key = hkdf(secret, salt, INFO.getValue(kind))
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        // 32-byte BMK plus 16-byte tag gives 48 bytes; with the nonce, wrapped is 60 bytes.
        val ct = gcm(Cipher.ENCRYPT_MODE, key, nonce, aad(kind, accountId)).doFinal(bmk)
        return Wrap(kind.wire, id, nonce + ct, salt)
    }

    class BackupException(message: String) : Exception(message)

    // open a wrap layer with the credential secret; recovers the BMK or throws if wrong.
    fun unwrap(wrap: Wrap, secret: ByteArray, accountId: String): ByteArray {
        val kind = Kind.of(wrap.kind) ?: throw BackupException("Unknown backup key.")
        /**
         * Only the exact 12+32+16 = 60 byte layout is accepted, though fromJson admits 28..512.
         */
        if (wrap.wrapped.size != NONCE_BYTES + KEY_BYTES + TAG_BITS / 8) throw BackupException("That backup key is damaged.")
        return try {
            val key = hkdf(secret, wrap.salt, INFO.getValue(kind))
            // Bytes 0..11 are the nonce; bytes 12..59 are ciphertext plus tag.
            gcm(Cipher.DECRYPT_MODE, key, wrap.wrapped.copyOfRange(0, NONCE_BYTES), aad(kind, accountId))
                .doFinal(wrap.wrapped, NONCE_BYTES, wrap.wrapped.size - NONCE_BYTES)
        } catch (e: GeneralSecurityException) {
            // A wrong secret, wrong account id and tampering all surface as this one message.
            throw BackupException("That doesn't open your backup.")
        }
    }

    // the recovery-code fallback: normalize a typed code to the UTF-8 bytes used as the layer secret.
    // throws IllegalArgumentException for a malformed code.
    fun recoverySecret(code: String): ByteArray {
        val normalized = RecoveryCode.normalize(code) ?: throw IllegalArgumentException("That doesn't look like a recovery code.")
        return normalized.toByteArray(Charsets.UTF_8)
    }

    // ---- password channel: TWO outputs from ONE PBKDF2 run. one is the login key, the other is
    //      the wrap secret for the password layer. NFC password → PBKDF2-HMAC-SHA256(salt,
    //      iterations, 256 bits), then HKDF each to 256 bits with separate info strings.
    class PasswordKeys(val loginKey: ByteArray, val wrapSecret: ByteArray)
    const val PASSWORD_ITERATIONS = 600000
    private const val LOGIN_INFO = "midnight-select/password-login/v1"
    private const val PASSWORD_WRAP_INFO = "midnight-select/password-wrap-secret/v1"
    fun passwordKeys(password: String, salt: ByteArray, iterations: Int): PasswordKeys {
        // reject iteration counts and salt sizes outside the accepted bounds.
        if (iterations !in PASSWORD_ITERATIONS..5_000_000 || salt.size !in 16..64)
            throw IllegalArgumentException("unsafe password settings")
        // NFC makes composed and decomposed spellings of the same password derive the same keys.
        val nfc = java.text.Normalizer.normalize(password, java.text.Normalizer.Form.NFC)
        val chars = nfc.toCharArray()
        val spec = javax.crypto.spec.PBEKeySpec(chars, salt, iterations, KEY_BYTES * 8)
        return try {
            // 256-bit PBKDF2 output, 32 bytes.
            val raw = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            try {
                PasswordKeys(
                    loginKey = org.signal.libsignal.protocol.kdf.HKDF.deriveSecrets(raw, ByteArray(0), LOGIN_INFO.toByteArray(Charsets.UTF_8), KEY_BYTES),
                    wrapSecret = org.signal.libsignal.protocol.kdf.HKDF.deriveSecrets(raw, ByteArray(0), PASSWORD_WRAP_INFO.toByteArray(Charsets.UTF_8), KEY_BYTES),
                )
            } finally {
                // Raw PBKDF2 output is zeroed once both secrets exist, even if HKDF throws.
                raw.fill(0)
            }
        } finally {
            // Runs on success and on failure, so the password chars never outlive this call.
            spec.clearPassword(); chars.fill('\u0000')
        }
    }

    // ---- key blob: one AES-GCM blob under the RAW BMK, bound to the account id ----
    private fun blobAad(accountId: String): ByteArray = "midnight-select/account-backup/v1|$accountId".toByteArray(Charsets.UTF_8)

    // [0]=blobVersion, [1..12]=nonce, [13..]=ciphertext+tag.
    fun sealBlob(bmk: ByteArray, plaintext: ByteArray, accountId: String, random: SecureRandom = SecureRandom()): ByteArray {
        require(bmk.size == KEY_BYTES)
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val header = byteArrayOf(BLOB_VERSION) + nonce
        val ct = gcm(Cipher.ENCRYPT_MODE, bmk, nonce, blobAad(accountId)).doFinal(plaintext)
        return header + ct
    }

    // returns the plaintext only after the version check and full AAD/tag verification.
    fun openBlob(bmk: ByteArray, blob: ByteArray, accountId: String): ByteArray {
        // Smallest valid blob is 1+12+16 = 29 bytes, an empty plaintext.
        if (blob.size < 1 + NONCE_BYTES + TAG_BITS / 8) throw BackupException("That backup is damaged.")
        // Any version byte but 1 is rejected before decryption.
        if (blob[0] != BLOB_VERSION) throw BackupException("This backup is from a newer version of the app.")
        return try {
            gcm(Cipher.DECRYPT_MODE, bmk, blob.copyOfRange(1, 1 + NONCE_BYTES), blobAad(accountId))
                .doFinal(blob, 1 + NONCE_BYTES, blob.size - 1 - NONCE_BYTES)
        } catch (e: GeneralSecurityException) {
            throw BackupException("That backup doesn't open with this key, or it was changed.")
        }
    }

    // SHA-256 digest of the plaintext as unpadded base64url.
    fun digest(plaintext: ByteArray): String = java.security.MessageDigest.getInstance("SHA-256").digest(plaintext).b64u()

    internal fun ByteArray.b64u(): String = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(this)
    internal fun String.unb64u(): ByteArray = java.util.Base64.getUrlDecoder().decode(this)

    /** one wrapped layer of the backup master key. */
    class Wrap(val kind: String, val id: String, val wrapped: ByteArray, val salt: ByteArray) {
        // kind and id are not written; fromJson falls back to fallbackKind and "current".
        fun toJson(): org.json.JSONObject = org.json.JSONObject()
            .put("wrapped", wrapped.b64u())
            .put("salt", salt.b64u())
            .put("params", org.json.JSONObject().put("v", 1).put("kdf", "hkdf-sha256").put("aead", "aes-256-gcm"))

        companion object {
            // a record outside the size bounds, or one that fails to parse, reads as absent.
            fun fromJson(json: org.json.JSONObject?, fallbackKind: String): Wrap? {
                if (json == null) return null
                return try {
                    val wrapped = json.getString("wrapped").unb64u()
                    val salt = json.getString("salt").unb64u()
                    // wrapped 28..512 bytes, salt 16..64; the exact size is enforced later by
                    // unwrap.
                    require(wrapped.size in NONCE_BYTES + TAG_BITS / 8..512 && salt.size in 16 until 65)
                    Wrap(
                        kind = json.optString("kind").ifEmpty { fallbackKind },
                        id = json.optString("id").ifEmpty { "current" },
                        wrapped = wrapped,
                        salt = salt,
                    )
                } catch (e: Throwable) {
                    // Missing fields, bad base64 and failed bounds all read as an absent layer.
                    null
                }
            }
        }
    }
}
