package com.renvotro.midnightmessenger.signal

/**
 * The emergency in-app erase, guarded by a typed confirmation word.
 */
object EmergencyErase {
    /** The word the box must contain before anything is deleted. */
    const val WORD = "ERASE"

    /**
     * Surrounding spaces are ignored, but case must match exactly, so "erase" does not confirm.
     */
    fun confirmed(typed: String): Boolean = typed.trim() == WORD

    /** Runs [erase] only when the typed word checks out. */
    suspend fun runIfConfirmed(typed: String, erase: suspend () -> Unit): Boolean {
        if (!confirmed(typed)) return false
        erase()
        return true
    }
}
