package com.renvotro.midnightmessenger.signalpilot

/**
 * Message-length hiding. Pads a message plaintext that is a JSON object to the
 * next bucket size before it is encrypted, so the relay learns only a coarse
 * bucket of the length instead of the exact byte count ("hii" and a long
 * paragraph become indistinguishable).
 *
 * Only JSON objects ({...}) are padded; anything else passes through unchanged.
 *
 * Padding is identified by the exact key "pad": inside the object.
 */
object MessagePadding {
    /** Padded payload sizes; a payload too large for the biggest one passes through. */
    val BUCKETS = intArrayOf(256, 1024, 4096, 15 * 1024, 32 * 1024, 48 * 1024, 64 * 1024)

    private val KEY = "\"pad\":".toByteArray(Charsets.UTF_8)
    private val OPEN = "\"pad\":\"".toByteArray(Charsets.UTF_8)
    private const val ZERO = '0'.code.toByte()
    private const val QUOTE = '"'.code.toByte()
    private const val COMMA = ','.code.toByte()

    /** Smallest bucket that can hold [length] bytes, or null if none is large enough. */
    fun bucketFor(length: Int): Int? = BUCKETS.firstOrNull { it >= length }

    /** Pad [plaintext] inside its JSON object to the next bucket (unchanged if
     *  not a JSON object, too large for the biggest bucket, or already padded). */
    fun pad(plaintext: ByteArray): ByteArray {
        // A body with "pad": anywhere, even inside a string value, counts as already padded, so it
        // is returned as is and never padded twice.
        if (!isObject(plaintext) || contains(plaintext, KEY)) return plaintext
        val empty = plaintext.size == 2 // bare "{}"
        // Example: {"a":1} is 7 bytes; insertLen is 1 + 7 + 1 = 9, needed is 16, the bucket is 256
        // and fill is 240.
        val insertLen = (if (empty) 0 else 1) + OPEN.size + 1 // optional comma + "pad":"..."
        val needed = plaintext.size + insertLen
        val target = bucketFor(needed) ?: return plaintext // too large for any bucket
        val fill = target - needed

        val out = ByteArray(target)
        // Copying p bytes leaves out the '}', which is written again after the pad field.
        var p = plaintext.size - 1 // the final '}'
        System.arraycopy(plaintext, 0, out, 0, p) // everything before '}'
        if (!empty) out[p++] = COMMA
        System.arraycopy(OPEN, 0, out, p, OPEN.size)
        p += OPEN.size
        // ASCII zeros fill the string value, so it needs no JSON escaping.
        for (i in 0 until fill) out[p + i] = ZERO
        p += fill
        out[p++] = QUOTE
        out[p++] = '}'.code.toByte()
        check(p == target) // the padded payload fills the bucket exactly
        return out
    }

    /** Whether a decrypted JSON payload carries our padding marker (and is a
     *  size we advertise — so a crafted field value can't trip up the strip). */
    fun isPadded(plaintext: ByteArray): Boolean =
        isObject(plaintext) && contains(plaintext, KEY) && plaintext.size in BUCKETS

    private fun isObject(b: ByteArray) =
        b.size >= 2 && b[0] == '{'.code.toByte() && b[b.size - 1] == '}'.code.toByte()

    private fun contains(haystack: ByteArray, needle: ByteArray): Boolean {
        // If needle is longer than haystack the range is empty and the result is false.
        outer@ for (i in 0..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return true
        }
        return false
    }
}
