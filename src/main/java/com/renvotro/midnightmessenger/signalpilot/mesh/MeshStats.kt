package com.renvotro.midnightmessenger.signalpilot.mesh

/** Mesh diagnostics counters; [v2Links] counts links negotiated at mesh version 2. */
data class MeshStats(
    val links: Int,
    val carrying: Int,
    val own: Int,
    val carriedBytes: Int,
    val delivered: Int,
    val forwarded: Int,
    val refused: Int,
    val ownSent: Int = 0,
    val vaccinated: Int = 0,
    val vaccines: Int = 0,
    val v2Links: Int = 0
)
