/*
 * Gathers ten caller-supplied strings into one immutable holder, so they pass around as a single
 * value.
 */
package com.renvotro.midnightmessenger.mesh

internal class MeshArtWords(
    val you: String,
    val nearby: String,
    val friend: String,
    val e2ee: String,
    val sample: String,
    val tag: String,
    val cantRead: String,
    val onlyFriend: String,
    val duplicate: String,
    val illustration: String,
)
