package com.renvotro.midnightmessenger.signal

/**
 * One unknown direction counts as 0, so ab=3 and ba=null gives a total of 3.
 */
class MeshLink(
    val a: Int,
    val b: Int,
    val reported: Boolean,
    val up: Boolean,
    val ab: Int?,
    val ba: Int?,
) {
    /** The total of a link's two directions; null when neither is known. */
    val total: Int? get() = if (ab == null && ba == null) null else (ab ?: 0) + (ba ?: 0)
}
