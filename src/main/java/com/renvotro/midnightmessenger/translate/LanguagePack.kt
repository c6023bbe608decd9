package com.renvotro.midnightmessenger.translate

// One selectable download unit: a language. "ur" = its Urdu<->English models.
data class LanguagePack(val language: String, val directions: List<ModelDirection>) {
    /**
     * Download size of the whole pack, summed over every file of each direction.
     */
    val bytes: Long get() = directions.sumOf { it.bytes }
}
