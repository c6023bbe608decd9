package com.renvotro.midnightmessenger.signalpilot

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Kurtarma kodu: 128 bitlik rastgele değer, Crockford Base32 alfabesiyle 26 karakter.
 * Çözümlemede I/L→1 ve O→0 düzeltmesi yapılır.
 */
object RecoveryCode {
    const val LENGTH = 26
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Her hane 5 bit taşır; 26 hane 128 bitlik değerin tamamını kapsar. */
    fun generate(random: SecureRandom = SecureRandom()): String {
        // 16 bytes give 128 bits. Signum 1 keeps the value non-negative, so shifts bring in no
        // sign bits.
        val entropy = ByteArray(16).also { random.nextBytes(it) }
        val value = BigInteger(1, entropy)
        // 26×5 = 130 bits, so the leading digit holds only the top 3 bits and is always 0–7.
        return (0 until LENGTH).joinToString("") { digitIndex ->
            ALPHABET[value.shiftRight((LENGTH - 1 - digitIndex) * 5).toInt() and 0x1F].toString()
        }
    }

    /** 4'lü gruplara böler ve tireyle birleştirir. */
    fun display(code: String): String = code.chunked(4).joinToString("-")

    /** Boşluk/tire yok sayılır, I/L→1 ve O→0 yapılır; 26 geçerli hane değilse null. */
    fun normalize(typed: String): String? {
        // Uppercasing first lets lowercase o, i and l get the same mapping.
        val cleaned = typed.uppercase()
            .filterNot { it.isWhitespace() || it == '-' }
            .map {
                when (it) {
                    'O' -> '0'
                    'I', 'L' -> '1'
                    else -> it
                }
            }
            .joinToString("")
        // The check runs after the O/I/L mapping, so U or other letters outside ALPHABET still
        // give null.
        return cleaned.takeIf { it.length == LENGTH && it.all { c -> c in ALPHABET } }
    }

    /** Kodun SHA-256 özetinden türetilen anahtar; çözümlenebiliyorsa normalleştirilmiş kod kullanılır. */
    fun key(code: String): ByteArray = MessageDigest.getInstance("SHA-256")
        .digest("midnight-select/recovery/v1:${normalize(code) ?: code}".toByteArray())
}
