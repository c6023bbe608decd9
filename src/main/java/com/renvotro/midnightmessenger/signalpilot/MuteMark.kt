/*
 * Stores a chat's mute state as pipe-separated text and reads it back; decode returns null unless
 * there are exactly four fields, a 0 or 1 flag, and numeric timestamps.
 */
package com.renvotro.midnightmessenger.signalpilot

/**
 * A per-chat mute state, encoded as `muted|at|since|by`.
 */
data class MuteMark(
    val muted: Boolean,
    val at: Long,
    val since: Long,
    val by: String,
) {
    fun encode(): String = "${if (muted) "1" else "0"}|$at|$since|$by"

    companion object {
        fun decode(text: String): MuteMark? {
            val p = text.split('|')
            if (p.size != 4 || p[0] !in setOf("0", "1")) return null
            val at = p[1].toLongOrNull() ?: return null
            val since = p[2].toLongOrNull() ?: return null
            // The last field must pass AccountId.isValid, or the whole mark is rejected.
            val by = p[3].takeIf { AccountId.isValid(it) } ?: return null
            return MuteMark(p[0] == "1", at, since, by)
        }
    }
}
