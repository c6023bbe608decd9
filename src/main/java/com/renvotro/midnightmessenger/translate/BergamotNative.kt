package com.renvotro.midnightmessenger.translate

/** JNI entry points of the native translation backend. */
internal object BergamotNative {
    /**
     * Lets the unlocked fast path see the cached result.
     */
    @Volatile
    private var loaded: Boolean? = null

    /** Whether the native backend library could be loaded. The result is cached. */
    fun available(): Boolean {
        loaded?.let { return it }
        synchronized(this) {
            // Rechecked under the lock so only one thread calls loadLibrary. A failure is cached
            // too and never retried.
            loaded?.let { return it }
            val ok = runCatching { System.loadLibrary("midnight_bergamot") }.isSuccess
            loaded = ok
            return ok
        }
    }

    @JvmStatic external fun nativeOpen(model: String, shortlist: String, srcVocab: String, trgVocab: String): Long

    @JvmStatic external fun nativeTranslate(handle: Long, texts: Array<ByteArray>): Array<ByteArray>?

    @JvmStatic external fun nativeClose(handle: Long)
}
