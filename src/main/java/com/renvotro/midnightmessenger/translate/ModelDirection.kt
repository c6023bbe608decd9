package com.renvotro.midnightmessenger.translate

// One translation direction and the model files it needs.
data class ModelDirection(
    val from: String,
    val to: String,
    val version: String,
    val files: List<ModelFile>,
) {
    /**
     * Plain concatenation, e.g. "ur" + "en" gives "uren".
     */
    val id: String get() = from + to
    val bytes: Long get() = files.sumOf { it.size }
    /**
     * First match wins; the catalog admits each type only once.
     */
    fun file(type: String): ModelFile? = files.firstOrNull { it.type == type }
}
