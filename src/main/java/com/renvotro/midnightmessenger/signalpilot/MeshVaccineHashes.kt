package com.renvotro.midnightmessenger.signalpilot

/** Insertion-ordered mesh vaccine hashes; the eldest entry is dropped beyond 2000. */
class MeshVaccineHashes : LinkedHashMap<String, ByteArray>(64, 0.75f, false) {
    /**
     * Checked after each insert. Access order is off, so the eldest entry is the first inserted.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean = size > 2000
}
