/*
 * Turns a group's typers into one status line: none, a count for several accounts, or a single
 * account typing or, for an AI host, thinking.
 */
package com.renvotro.midnightmessenger.signalpilot

object GroupTypingLine {
    data class Typer(val accountId: String, val aiHost: Boolean)

    sealed interface Line {
        data class Typing(val accountId: String) : Line
        data class Thinking(val accountId: String) : Line
        data class Several(val count: Int) : Line
    }

    fun of(typers: List<Typer>, shareTyping: Boolean): Line? {
        // Duplicates count once, and AI hosts stay visible even when shareTyping is false.
        val distinct = typers.distinctBy { it.accountId }.filter { it.aiHost || shareTyping }
        return when {
            distinct.isEmpty() -> null
            distinct.size > 1 -> Line.Several(distinct.size)
            distinct[0].aiHost -> Line.Thinking(distinct[0].accountId)
            else -> Line.Typing(distinct[0].accountId)
        }
    }
}
