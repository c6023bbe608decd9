/*
 * Holds a decoded MMS: its sender, optional subject and text, and attachment parts.
 */
package com.renvotro.midnightmessenger.carrier

data class DecodedMms(
    val sender: String,
    val subject: String?,
    val text: String?,
    val attachments: List<DecodedMmsPart>,
)
