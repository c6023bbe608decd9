package com.renvotro.midnightmessenger.cherami

/** A helpline entry. */
data class CherAmiHelpline(
    val name: String,
    val number: String,
    val text: Boolean,
    val emergency: String,
)
