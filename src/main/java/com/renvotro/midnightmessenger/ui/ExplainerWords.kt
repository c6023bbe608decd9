package com.renvotro.midnightmessenger.ui

/**
 * Resolved words the scenes draw.
 */
internal class ExplainerWords(
    val serverCantRead: String,
    val onlyTheyOpen: String,
    val name: String,
    val photo: String,
    val about: String,
    val phoneNumber: String,
    val neverShown: String,
    val testNetwork: String,
    val send: String,
)
