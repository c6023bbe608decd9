package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest

/**
 * Short codes for Select Cell IDs: the first characters of a domain-separated
 * SHA-256 of the cell ID, written in a 32-symbol alphabet. Stateless and
 * deterministic, so a code always matches its ID. [labels] lengthens the codes
 * of IDs that collide within one set.
 */
object CellCodes {
    /** 32 symbols without the look-alikes 0/O and 1/I. */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
    const val LENGTH = 4
    private const val DOMAIN = "midnight-select-cell-code-v1\n"

    /** First [n] base-32 characters of SHA-256 over the domain and cell ID. */
    fun encode(id: String, n: Int): String {
        // A SHA-256 digest holds 256 bits, enough for 51 whole 5-bit symbols, hence the bound.
        require(n in 1 until 52)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((DOMAIN + id).toByteArray(Charsets.UTF_8))
        val out = StringBuilder(n)
        // 5 bits at a time straight off the digest — no big-number arithmetic.
        var acc = 0
        var bits = 0
        for (b in digest) {
            // Masking reads the byte as unsigned 0..255; acc never holds more than 12 bits.
            acc = (acc shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5 && out.length < n) {
                out.append(ALPHABET[(acc ushr (bits - 5)) and 31])
                bits -= 5
            }
            // Keep only the bits not yet consumed so the accumulator stays small.
            acc = acc and ((1 shl bits) - 1)
            if (out.length >= n) break
        }
        return out.toString()
    }

    /** The 4-character code for a cell. */
    fun code(id: String): String = encode(id, LENGTH)

    /**
     * Labels each distinct ID with its code. IDs whose codes collide get the
     * code followed by "·" and the next two code characters.
     */
    fun labels(ids: Collection<String>): Map<String, String> {
        // Duplicates are dropped first so an ID repeated in ids never collides with itself.
        val distinct = ids.toSet()
        val byCode = distinct.groupBy { code(it) }
        return distinct.associateWith { id ->
            val c = code(id)
            // A lengthened code starts with the same 4 characters, so "K7QX" becomes for example
            // "K7QX·M3"; two lengthened labels may still coincide.
            if ((byCode[c]?.size ?: 0) > 1) {
                val six = encode(id, 6)
                c + "·" + six.substring(LENGTH)
            } else {
                c
            }
        }
    }
}
