package com.renvotro.midnightmessenger.wallet

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/** Bounded reading of a Koios response body. */
internal object CardanoReadBytes {
    private const val MAX_RESPONSE_BYTES = 1_048_576

    /**
     * Reads the whole stream as strict UTF-8, calling [tick] before each chunk so the caller can
     * stop a cancelled or overdue read. A body over 1 MiB is rejected.
     */
    fun read(input: InputStream, tick: () -> Unit): String {
        val buffer = ByteArray(MAX_RESPONSE_BYTES + 1)
        var read = 0
        try {
            while (read < buffer.size) {
                tick()
                val chunk = input.read(buffer, read, minOf(16 * 1024, buffer.size - read))
                if (chunk < 0) break
                check(chunk > 0)
                read += chunk
            }
            tick()
            require(read <= MAX_RESPONSE_BYTES) { "Response too large" }
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(buffer, 0, read))
                .toString()
        } finally {
            buffer.fill(0)
        }
    }
}
