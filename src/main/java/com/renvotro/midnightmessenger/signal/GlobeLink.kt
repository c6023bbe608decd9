package com.renvotro.midnightmessenger.signal

/**
 * ab and ba are per-direction counts; null means that direction has no count.
 */
internal class GlobeLink(val a: String, val b: String, val ab: Int?, val ba: Int?) {
    // Null when neither direction carries a count.
    val total: Int? get() = if (ab == null && ba == null) null else (ab ?: 0) + (ba ?: 0)
}
