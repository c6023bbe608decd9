package com.renvotro.midnightmessenger.signal

/** Tile keys for focusing the Privacy tricks screen. */
object PrivacyTricksFocus {
    /**
     * These values are the tile keys, so renaming one changes which tile gets focus.
     */
    const val MESH = "mesh"
    const val COVER = "cover"
}
