/*
 * Parses wire strings into lengths; unknown or null input yields SHORT.
 */
package com.renvotro.midnightmessenger.personalai

enum class PersonalAiLength(val wire: String) {
    SHORT("short"), MEDIUM("medium"), LONG("long");
    companion object {
        fun from(wire: String?) = entries.firstOrNull { it.wire == wire } ?: SHORT
    }
}
