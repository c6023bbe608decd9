package com.renvotro.midnightmessenger.signalpilot

/**
 * Which received effect messages have already replayed on this phone, by message
 * key. The oldest keys are dropped once [capacity] is exceeded.
 */
class PlayedEffects(private val capacity: Int = 500) {

    private val keys = LinkedHashSet<String>()

    fun contains(key: String): Boolean = key in keys

    /** Records [key], returning true when it was not already present. */
    fun add(key: String): Boolean {
        if (!keys.add(key)) return false
        // Insertion order makes first() the oldest key; re-adding an existing key does not move
        // it.
        while (keys.size > capacity) keys.remove(keys.first())
        return true
    }

    fun snapshot(): List<String> = keys.toList()

    fun load(saved: Collection<String>) {
        keys.clear()
        // Expects saved oldest first, as snapshot gives, so takeLast keeps the newest.
        saved.toList().takeLast(capacity).forEach(keys::add)
    }
}
