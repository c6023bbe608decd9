/*
 * Opens a translation engine for one model direction. It returns null if the native library won't
 * load, the direction isn't installed, any of the model, lex or vocab files is missing, or the
 * native open fails. Otherwise it returns an engine that sends texts to native code as UTF-8 bytes
 * and releases the handle on close.
 */
package com.renvotro.midnightmessenger.translate

/** Opens direction engines through the JNI bridge, using the installed model files. */
object BergamotLoader : EngineLoader {
    override fun open(direction: ModelDirection, store: ModelStore): DirectionEngine? {
        if (!BergamotNative.available() || !store.isInstalled(direction)) return null
        val m = direction.file("model") ?: return null
        val lex = direction.file("lex") ?: return null
        val vocab = direction.file("vocab") ?: return null
        val vocabPath = store.path(direction, vocab).absolutePath

        // The same vocabulary serves as both source and target vocab.
        val handle =
            BergamotNative.nativeOpen(
                store.path(direction, m).absolutePath,
                store.path(direction, lex).absolutePath,
                vocabPath,
                vocabPath,
            )
        // A zero handle is treated as a failed open, and zero also marks the engine as closed
        // below.
        if (handle == 0L) return null
        return object : DirectionEngine {
            private var h = handle

            override fun translate(texts: List<String>): List<String> {
                val current = h
                // Once closed, translate throws rather than passing a zero handle to native code.
                if (current == 0L) throw IllegalStateException("closed")
                val out = BergamotNative.nativeTranslate(current, texts.map { it.toByteArray(Charsets.UTF_8) }.toTypedArray())
                    ?: throw TranslationUnavailable()
                return out.map { String(it, Charsets.UTF_8) }
            }

            override fun close() {
                val current = h
                if (current != 0L) {
                    BergamotNative.nativeClose(current)
                    // Zeroing the handle makes any later close do nothing.
                    h = 0L
                }
            }
        }
    }
}
