package com.renvotro.midnightmessenger.signal

/**
 * Process-wide flag telling whether local previews are inert. Volatile so it can be read and
 * written from any thread.
 */
object LocalPreviewInert {

    /**
     * A single write is seen by all readers, but a read followed by a write is not atomic.
     */
    @Volatile var value = false
}
