package com.renvotro.midnightmessenger.signalpilot

/**
 * Loft names v1: a deterministic two-part name for a loft, derived from its code.
 */
object LoftNamesV1 {

    /**
     * Reordering or resizing either list changes every loft's name.
     */
    val FIRST = listOf(
        "Amber", "Brass", "Cedar", "Copper", "Ember", "Fern", "Gale", "Harbor",
        "Ivory", "Juniper", "Kestrel", "Linden", "Maple", "North", "Oak", "Pebble",
        "Quill", "River", "Silver", "Thistle", "Umber", "Velvet", "Willow", "Wren",
    )
    val SECOND = listOf(
        "wing", "feather", "perch", "gate", "roost", "hollow",
        "ridge", "field", "crest", "haven", "brook", "vale",
    )

    // FNV-1a 32-bit, kept unsigned by masking to 32 bits in a Long.
    internal fun hash(text: String): Long {
        var h = 2166136261L
        for (ch in text) {
            // The mask keeps h below 2^32, so the product stays under 2^57 and never overflows a
            // Long.
            h = (h xor ch.code.toLong()).times(16777619L) and 0xFFFFFFFFL
        }
        return h
    }

    /** The name for a loft, from its code. Pure, deterministic. */
    fun name(code: String): String {
        // Uppercase before hashing so the letter case of the code doesn't change the name.
        val h = hash(code.uppercase())
        val first = FIRST[(h % FIRST.size).toInt()]
        // Dividing by 24 before taking mod 12 draws the second part from other bits than the
        // first, giving 288 names. With h = 100: FIRST[4] "Ember", SECOND[4] "roost", so
        // "Emberroost".
        val second = SECOND[((h / FIRST.size) % SECOND.size).toInt()]
        return first + second
    }

    /** Name a loft by id, via its code from [CellCodes.code]. */
    fun forId(id: String): String = name(CellCodes.code(id))

    /** Maps each distinct id to the label given for its code, else its derived name. */
    fun labels(ids: Collection<String>, codeLabels: Map<String, String> = emptyMap()): Map<String, String> =
        ids.toSet().associateWith { codeLabels[CellCodes.code(it)] ?: forId(it) }
}
