package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.LoftNamesV1

class CellAlertLedger(private val store: Store) {

    /** A node dropped offline. Returns true when a new notice should fire. */
    fun offline(code: String, now: Long, fromNotice: Boolean): Boolean {
        val lastOnline = store.get("online:$code")
        val lastOffline = store.get("offline:$code")
        // Still offline since the last recorded drop: a repeat edge, no new notice.
        if (lastOffline > 0 && lastOffline >= lastOnline) return false
        // Not from a notice and never seen online: say nothing.
        if (!fromNotice && lastOnline <= 0) return false
        store.put("offline:$code", now)
        return true
    }

    /** A node came online. Returns true when this re-arms a previous offline
     *  so a later drop fires fresh. The stamp is kept past the last offline. */
    fun online(code: String, now: Long): Boolean {
        val lastOnline = store.get("online:$code")
        val lastOffline = store.get("offline:$code")
        // Forces the online stamp past the last drop: offline at 100, now 90 stores 101, so the
        // next drop fires.
        val newer = maxOf(now, lastOffline + 1)
        store.put("online:$code", newer)
        return lastOffline > 0 && lastOffline >= lastOnline
    }

    interface Store {
        fun get(key: String): Long
        fun put(key: String, value: Long)
    }

    companion object {
        /**
         * Four-character code with an optional "·" and two more; keyFor drops that suffix.
         */
        private val CODE = Regex("""cell node ([0-9A-Z]{4}(?:·[0-9A-Z]{2})?)\b""")
        private val NAME = Regex("""Your (?:Loft ([A-Z][a-z]+)|(Elder Loft)) (?:went offline|is back online)""")

        fun codeIn(text: String): String? = CODE.find(text)?.groupValues?.get(1)

        fun keyFor(code: String): String? {
            val short = code.substringBefore("·")
            return if (isElderLoftCode(short)) "Elder Loft" else LoftNamesV1.name(short)
        }

        fun keyIn(text: String): String? {
            // A code match wins; if keyFor finds no name, the name pattern is tried.
            codeIn(text)?.let { keyFor(it) }?.let { return it }
            val m = NAME.find(text) ?: return null
            // Only one group matches; the other is empty.
            return m.groupValues[1].ifEmpty { m.groupValues[2] }
        }
    }
}
