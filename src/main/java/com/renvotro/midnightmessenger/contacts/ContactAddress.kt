package com.renvotro.midnightmessenger.contacts

/**
 * A postal address, stored as a list of exactly seven components.
 */
class ContactAddress(
    val components: List<String>,
) {
    /**
     * Any other count throws IllegalArgumentException. Missing parts must be blank strings, which
     * label then drops.
     */
    init { require(components.size == 7) }

    /** One printed line: the non-blank components, comma-joined. */
    val label: String get() = components.filter { it.isNotBlank() }.joinToString(", ")

    /** Holds someone's postal address; never print the instance. */
    override fun toString() = "ContactAddress(redacted)"
}
