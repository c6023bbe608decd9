package com.renvotro.midnightmessenger.personalai

object LlamaNative {
    /**
     * Loads and initialises the native library once, on supported processors only.
     * Any failure while loading counts as unavailable; the result is cached.
     */
    fun available(): Boolean =
        loaded ?: synchronized(this) {
            // Checked again under the lock so the library loads and nativeInit runs at most once;
            // a false result is cached too.
            loaded ?: (PersonalAiDevice.processorSupported() &&
                runCatching { System.loadLibrary("midnight_llama"); nativeInit(); true }.getOrDefault(false))
                .also { loaded = it }
        }

    /**
     * Volatile so the unlocked read sees a result cached by another thread.
     */
    @Volatile
    private var loaded: Boolean? = null

    @JvmStatic external fun nativeInit()
    @JvmStatic external fun nativeLoad(model: String, contextTokens: Int, threads: Int): Long
    @JvmStatic external fun nativeGenerate(
        handle: Long, prompt: ByteArray, maxTokens: Int, temperature: Float, seed: Int,
    ): ByteArray
    @JvmStatic external fun nativeCancel(handle: Long)
    @JvmStatic external fun nativeFree(handle: Long)
}
