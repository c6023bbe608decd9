/*
 * Carries the removed library; toString exposes only its entry count.
 */
package com.renvotro.midnightmessenger.data

data class SavedRemoval(val removed: SavedLibrary) {
    override fun toString(): String = "SavedRemoval(count=${removed.entries.size})"
}
