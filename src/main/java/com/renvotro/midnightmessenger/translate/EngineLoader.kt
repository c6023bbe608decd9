package com.renvotro.midnightmessenger.translate

/** Opens an engine for a direction from the store. */
fun interface EngineLoader {
    /**
     * As a fun interface, a lambda can serve as the loader.
     */
    fun open(direction: ModelDirection, store: ModelStore): DirectionEngine?
}
