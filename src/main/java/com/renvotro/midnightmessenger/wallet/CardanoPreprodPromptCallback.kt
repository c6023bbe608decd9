/*
 * Judges only the first success or error for one prompt, and every later call returns IGNORE. A
 * success is accepted only while the current check holds and the identical cipher instance comes
 * back.
 */
package com.renvotro.midnightmessenger.wallet

internal class CardanoPreprodPromptCallback<C : Any>(
    private val cipher: C,
    private val current: () -> Boolean,
) {
    internal enum class Result {
        ACCEPT,
        REJECT,
        IGNORE,
    }

    private var consumed = false

    @Synchronized
    fun success(returned: C): Result {
        if (consumed) return Result.IGNORE
        consumed = true
        return if (isCurrent() && returned === cipher) Result.ACCEPT else Result.REJECT
    }

    @Synchronized
    fun error(): Result {
        if (consumed) return Result.IGNORE
        consumed = true
        return if (isCurrent()) Result.REJECT else Result.IGNORE
    }

    /**
     * A throwing check counts as not current, so success rejects and error ignores.
     */
    private fun isCurrent() = try { current() } catch (_: Exception) { false }

    override fun toString(): String = "CardanoPreprodPromptCallback(redacted)"
}
