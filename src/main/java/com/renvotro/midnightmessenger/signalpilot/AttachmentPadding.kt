package com.renvotro.midnightmessenger.signalpilot

/**
 * Attachment size bucketing: an attachment can be padded with zero bytes up to a bucket boundary,
 * with boundaries about 5% apart, so its length reveals only the bucket.
 *
 * Padding on send is off ([SEND] is false).
 */
object AttachmentPadding {
    /** Whether attachments are padded before sealing. */
    const val SEND = false

    private const val MIN = 541

    /**
     * The smallest bucket boundary ≥ [size]. Boundaries start at [MIN] and each step adds 5% (at
     * least one byte) of the previous boundary.
     */
    fun paddedSize(size: Long): Long {
        require(size >= 0)
        var boundary = MIN.toLong()
        while (boundary < size) {
            // Integer division sets the step, e.g. 541 → 568 → 596. The 1-byte minimum keeps the
            // loop advancing.
            boundary += maxOf(1L, boundary / 20)
        }
        return boundary
    }

    /**
     * Pads [plaintext] with zero bytes toward its [paddedSize]. [cap] clamps the padded size so the
     * result can never exceed it (an already-larger input is left as is).
     */
    fun pad(plaintext: ByteArray, cap: Long = 26_213_376L): ByteArray {
        // A 550-byte input pads to 568. With a cap below the input size, the target equals the
        // input size and nothing is added.
        val target = minOf(paddedSize(plaintext.size.toLong()), maxOf(cap, plaintext.size.toLong()))
        if (target <= plaintext.size) return plaintext
        return plaintext.copyOf(target.toInt()) // zero-filled tail == the padding
    }

    /**
     * Truncates a padded [plaintext] to the [declared] size, but only when [declared] lies inside the
     * blob and every byte past it is zero; otherwise returns [plaintext] unchanged.
     */
    fun unpad(plaintext: ByteArray, declared: Long): ByteArray {
        // A negative declared size, or one equal to or past the length, means there is no padding
        // to strip.
        if (declared !in 0 until plaintext.size) return plaintext
        for (i in declared.toInt() until plaintext.size) {
            // A non-zero byte past declared means the declared size cannot be the padded-away
            // length, so the input is kept whole.
            if (plaintext[i] != 0.toByte()) return plaintext
        }
        return plaintext.copyOf(declared.toInt())
    }
}
