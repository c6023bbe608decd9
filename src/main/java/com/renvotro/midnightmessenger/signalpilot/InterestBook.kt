package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

/**
 * Interest marks between this account and its peers.
 *
 * [mine] — peers I marked.
 * [theirs] — peers' latest statements about me. Each mark carries the statement's own timestamp:
 * a statement no newer than the recorded mark is ignored.
 */
class InterestBook {

    private val mine = LinkedHashMap<String, Long>() // peer account id -> when marked
    private val theirs = LinkedHashMap<String, Mark>() // peer account id -> latest signed statement

    /** Whether I have marked [peer]. */
    @Synchronized
    fun isInterested(peer: String): Boolean = peer in mine

    /** Whether I marked [peer] and [peer]'s latest mark is on. */
    @Synchronized
    fun isMutual(peer: String): Boolean = peer in mine && theirs[peer]?.on == true

    /** Every peer with a two-way interest, in the order I marked them. */
    @Synchronized
    fun mutualPeers(): List<String> = mine.keys.filter { theirs[it]?.on == true }

    /** My own mark. Returns whether anything changed. */
    @Synchronized
    fun setMine(peer: String, on: Boolean, at: Long): Boolean {
        AccountId.requireValid(peer)
        // Marking a peer already marked does not update its time.
        if (on == (peer in mine)) return false
        if (on) {
            mine[peer] = at
            // The new peer is at the tail, so eviction drops the earliest marks.
            trim(mine)
        } else {
            mine.remove(peer)
        }
        return true
    }

    /** Record what [peer] signed. Returns whether the state of their mark changed. */
    @Synchronized
    fun noteTheirs(peer: String, on: Boolean, sentAt: Long, now: Long): Boolean {
        AccountId.requireValid(peer)
        // Stamps from too far in the future are capped so they cannot block later marks.
        val at = minOf(sentAt, now + CLOCK_SKEW_MS)
        val last: Mark? = theirs[peer]
        // Equal stamps count as not newer, so a replayed statement changes nothing.
        if (last != null && last.at >= at) return false
        // Same state, newer stamp: refresh the stamp but report no change.
        if (last != null && last.on == on && last.at < at) {
            // Replacing the value keeps the entry's place in the map, so a refresh does not make
            // it younger for eviction.
            theirs[peer] = Mark(on, at)
            return false
        }
        theirs.remove(peer) // reinsert at the tail: insertion order doubles as the age queue
        theirs[peer] = Mark(on, at)
        trimTheirs()
        return true
    }

    @Synchronized
    fun forget(peer: String) {
        mine.remove(peer)
        theirs.remove(peer)
    }

    @Synchronized
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("mine", JSONObject().apply { mine.forEach { (k, v) -> put(k, v) } })
        obj.put(
            "theirs",
            JSONObject().apply { theirs.forEach { (k, v) -> put(k, JSONObject().put("on", v.on).put("at", v.at)) } },
        )
        return obj
    }

    /** Evict in insertion order. */
    private fun trim(map: LinkedHashMap<String, Long>) {
        while (map.size > MAX_ENTRIES) map.remove(map.keys.first())
    }

    private fun trimTheirs() {
        // Off-marks first, oldest first; otherwise the oldest mark.
        while (theirs.size > MAX_ENTRIES) {
            // Dropping an off-mark leaves isMutual and mutualPeers unchanged, since a missing mark
            // reads the same as off.
            val oldestOff = theirs.entries.firstOrNull { !it.value.on }?.key
            theirs.remove(oldestOff ?: theirs.keys.first())
        }
    }

    private class Mark(val on: Boolean, val at: Long)

    companion object {
        // Cap on the entries of each list.
        const val MAX_ENTRIES = 1000

        // How far in the future a peer's stamp may lie; see noteTheirs.
        const val CLOCK_SKEW_MS = 5 * 60_000L

        fun fromJson(json: JSONObject?): InterestBook {
            val book = InterestBook()
            if (json == null) return book
            json.optJSONObject("mine")?.let { m ->
                for (key in m.keys()) {
                    // Invalid keys are skipped; a time that cannot be read becomes 0.
                    if (AccountId.isValid(key)) book.mine[key] = m.optLong(key)
                }
            }
            json.optJSONObject("theirs")?.let { t ->
                for (key in t.keys()) {
                    val entry = t.optJSONObject(key) ?: continue
                    // A missing "on" reads as false and a missing "at" as 0, so any later
                    // statement replaces it.
                    if (AccountId.isValid(key)) book.theirs[key] = Mark(entry.optBoolean("on"), entry.optLong("at"))
                }
            }
            // Caps are enforced on load too.
            book.trim(book.mine)
            // Loaded entries are trimmed in the order the keys were read.
            book.trimTheirs()
            return book
        }
    }
}
