package com.renvotro.midnightmessenger.ui

import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Contract for the deterministic carrier-style identity avatars: the same inputs
 * must yield the same design on every device and install, so any change to the
 * mapping is a DELIBERATE AVATAR REDESIGN and MUST bump [VERSION].
 */
internal object CarrierAvatarSpec {
    const val VERSION = "carriermsg/avatar/v3"
    const val DESIGNS = 100
    const val PERSON = "person"
    const val COMMUNITY = "community"

    data class Spec(val design: Int, val mirror: Boolean)

    // design < DESIGNS, from bytes 0..1 (big-endian); mirror from bit 0 of byte 2.
    // The inputs are NUL-separated to rule out kind–id boundary collisions.
    fun of(kind: String, id: String): Spec {
        val d = MessageDigest.getInstance("SHA-256")
        /**
         * VERSION leads the hash, so bumping it changes the design of every avatar.
         */
        d.update(VERSION.toByteArray(Charsets.UTF_8))
        d.update(0)
        d.update(kind.toByteArray(Charsets.UTF_8))
        d.update(0)
        d.update(id.toByteArray(Charsets.UTF_8))
        /**
         * Bytes are signed in Kotlin; masking keeps each value in 0..255.
         */
        val h = d.digest().map { it.toInt() and 0xFF }
        /**
         * Example: bytes 0x12, 0x34 give 4660, so design 60. Any two bytes give 0..65535 before
         * the modulo.
         */
        val design = ((h[0] shl 8) or h[1]) % DESIGNS
        return Spec(design = design, mirror = (h[2] and 1) == 1)
    }
}
