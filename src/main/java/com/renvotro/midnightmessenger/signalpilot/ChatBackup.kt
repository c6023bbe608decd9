package com.renvotro.midnightmessenger.signalpilot

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * Encrypted chat backup.
 *
 * key = 32 bytes from SecureRandom → the user SEES it as the Crockford-Base32 code below; payload = AES-256-GCM
 * over the caller's plaintext; the file = versioned JSON {ciphertext,nonce,v} saved .msbak /
 * application/octet-stream. A WRONG code / altered file fails the GCM tag and is reported in plain words.
 *
 * Code format: 52 chars of Crockford Base32 (0-9 A-Z minus I L O U) = 260 bits: the 256-bit key followed by
 * 4 zero pad bits; rendered XXXX-XXXX-…-XXXX.
 * Decoder is tolerant (case, spaces, dashes, I/L→1, O→0 — standard Crockford decoding).
 */
object ChatBackup {

    /** Envelope version stamp. */
    private const val VERSION = 1

    const val MIME = "application/octet-stream"
    const val EXTENSION = "msbak"

    /** 32-byte AES-256 key. The user's whole recovery secret. */
    const val KEY_BYTES = 32
    const val NONCE_BYTES = 12
    private const val TAG_BYTES = 16

    /** AEAD associated data: binds every ciphertext to this backup scheme + version. */
    val AAD = "midnight-select/backup/v1".toByteArray(Charsets.UTF_8)

    fun newKey(random: SecureRandom = SecureRandom()): ByteArray =
        ByteArray(KEY_BYTES).also { random.nextBytes(it) }

    /** Failure with a human-readable message for the UI. */
    class BackupException(message: String) : Exception(message)

    // ── The code: Crockford Base32 over the 256-bit key ─────────────────────────────────────────────────

    /** Crockford data symbols: no I/L/O/U. */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** 52 symbols carry the 256-bit key plus 4 zero PAD bits (see [code]). */
    private const val PAD_BITS = 4
    const val CODE_LENGTH = 52 // 13 four-char groups

    /**
     * 256 → 260 bits = exactly 52 fives, with 4 zero bits appended on the RIGHT. Grouped 4 per dash — the
     * grouping is cosmetic, decode strips dashes and whitespace.
     */
    fun code(key: ByteArray): String {
        require(key.size == KEY_BYTES)
        // Shifting left by 4 makes the value exactly 260 bits, 52 five-bit symbols; the first
        // symbol takes bits 259..255, the last holds key bits 0..0 plus the 4 zero pad bits.
        val v = BigInteger(1, key).shiftLeft(PAD_BITS) // ≤ 260 bits exactly
        val chars = CharArray(CODE_LENGTH) { n ->
            ALPHABET[v.shiftRight(5 * (CODE_LENGTH - 1 - n)).toInt() and 31]
        }
        // 52 characters form 13 groups of 4, which gives 64 characters with 12 dashes.
        return String(chars).chunked(4).joinToString("-")
    }

    /** The part of a code after its last dash. */
    fun lastGroup(code: String): String = code.substringAfterLast('-')

    /** Tolerant inverse of [code]; null for anything that isn't a complete, well-formed code. */
    fun keyFromCode(typed: String): ByteArray? {
        val chars = normalize(typed) ?: return null
        // An empty or blank input normalizes to "" and is rejected here.
        if (chars.length != CODE_LENGTH) return null
        var v = BigInteger.ZERO
        // indexOf never returns -1 here because normalize rejects any character outside ALPHABET.
        for (c in chars) v = v.shiftLeft(5).or(BigInteger.valueOf(ALPHABET.indexOf(c).toLong()))
        // the 4 low pad bits must be zero
        if (v.and(BigInteger.ONE.shiftLeft(PAD_BITS).subtract(BigInteger.ONE)).signum() != 0) return null
        // Dropping the pad gives back the 256-bit key, but a key whose top bit is set comes out as
        // 33 bytes with a sign byte, and one with leading zero bytes comes out shorter.
        var bytes = v.shiftRight(PAD_BITS).toByteArray()
        // toByteArray may add a sign byte or drop leading zeros: keep the low 32 bytes, left-pad short ones
        val fixed = ByteArray(KEY_BYTES)
        if (bytes.size > KEY_BYTES) bytes = bytes.copyOfRange(bytes.size - KEY_BYTES, bytes.size)
        System.arraycopy(bytes, 0, fixed, KEY_BYTES - bytes.size, bytes.size)
        return fixed
    }

    fun normalize(typed: String): String? {
        val stripped = typed.uppercase()
            .filterNot { it.isWhitespace() || it == '-' }
            .map { c -> when (c) { 'I', 'L' -> '1'; 'O' -> '0'; else -> c } }
            .joinToString("")
        // After mapping I, L and O, this also rejects U and any punctuation other than dashes.
        if (stripped.any { it !in ALPHABET }) return null // includes U (not in the char set)
        return stripped
    }

    // ── Seal / open ──────────────────────────────────────────────────────────────────────────────────────

    /**
     * File BYTES = `{"ciphertext":"<b64 of ct||16B tag>","nonce":"<b64>","v":1}`. [random] only feeds the
     * nonce here.
     */
    fun seal(key: ByteArray, plaintext: ByteArray, random: SecureRandom = SecureRandom()): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        return sealWithNonce(key, nonce, plaintext)
    }

    /**
     * For one key, a nonce must never be used twice with AES-GCM; seal draws a fresh random one
     * each call.
     */
    internal fun sealWithNonce(key: ByteArray, nonce: ByteArray, plaintext: ByteArray): ByteArray {
        require(key.size == KEY_BYTES && nonce.size == NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        cipher.updateAAD(AAD)
        val ct = cipher.doFinal(plaintext) // JCA GCM appends the 16-byte tag
        val b64 = Base64.getEncoder()
        // The JSON is built by hand; Base64 output has no quotes or backslashes, so no escaping is
        // needed.
        return ("{\"ciphertext\":\"${b64.encodeToString(ct)}\",\"nonce\":\"${b64.encodeToString(nonce)}\"," +
            "\"v\":$VERSION}").toByteArray(Charsets.UTF_8)
    }

    /**
     * Inverse of [seal]. Throws [BackupException] with a human message for: a wrong/edited code or altered
     * file (GCM tag), a malformed/unknown-version file.
     */
    fun open(key: ByteArray, file: ByteArray): ByteArray {
        require(key.size == KEY_BYTES)
        val nonce: ByteArray
        val ct: ByteArray
        try {
            val env = JSONObject(String(file, Charsets.UTF_8))
            // optInt yields 0 when "v" is missing or not a number, so such files get the version
            // message rather than the not-a-backup one.
            val version = env.optInt("v")
            if (version != VERSION) {
                // BackupException is neither JSONException nor IllegalArgumentException, so this
                // message passes through the catches below unchanged.
                throw BackupException("This backup is from a newer version of the app.")
            }
            val b64 = Base64.getDecoder()
            nonce = b64.decode(env.getString("nonce"))
            ct = b64.decode(env.getString("ciphertext"))
        } catch (e: JSONException) {
            throw BackupException("This isn't a CarrierMSG backup file.")
        } catch (e: IllegalArgumentException) {
            throw BackupException("This isn't a CarrierMSG backup file.")
        }
        // GCM output always includes the 16-byte tag, so even an empty plaintext yields 16 bytes;
        // anything shorter cannot be a sealed file.
        if (nonce.size != NONCE_BYTES || ct.size < TAG_BYTES) {
            throw BackupException("This isn't a CarrierMSG backup file.")
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
            cipher.updateAAD(AAD)
            cipher.doFinal(ct)
        } catch (e: GeneralSecurityException) {
            // wrong key OR any flipped bit in nonce/ciphertext/tag — one plain message
            throw BackupException("That code doesn't open this backup, or the file was changed.")
        }
    }

    /** `midnight-select-backup-YYYYMMDD.msbak`, formatted with the ROOT locale. */
    fun fileName(year: Int, month: Int, day: Int): String =
        String.format(Locale.ROOT, "midnight-select-backup-%04d%02d%02d.%s", year, month, day, EXTENSION)
}
