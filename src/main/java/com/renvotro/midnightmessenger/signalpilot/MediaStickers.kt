/*
 * Holds fixed sticker ID lists and a label for each ID; the lists are plain values except EDITOR,
 * which extends ChatPayload's sticker list with the remembrance art.
 */
package com.renvotro.midnightmessenger.signalpilot

/** Curated media stickers. */
object MediaStickers {
    /** Loop period of the animated stickers, in milliseconds. */
    const val LOOP_MS = 1600L

    /**
     * IDs of the static art stickers, which come first in ALL.
     */
    val ART =
        listOf(
            "art-goodnight",
            "art-private",
            "art-gm",
            "art-shh",
            "art-moonrise",
            "art-wow",
        )
    /**
     * IDs of the animated stickers, placed after the art in ALL.
     */
    val ANIMATED =
        listOf(
            "anim-heart",
            "anim-moon",
            "anim-stars",
            "anim-wave",
            "anim-sparkle",
            "anim-flame",
        )
    /** Art followed by animated stickers. */
    val ALL = ART + ANIMATED

    /** Remembrance art. */
    val REMEMBRANCE = listOf("rem-seal", "rem-capsule", "rem-laurel")
    /**
     * Computed on first read and then kept, so ChatPayload.ALL_STICKERS is read only when the
     * editor list is first needed; remembrance IDs go after it.
     */
    val EDITOR by lazy { ChatPayload.ALL_STICKERS + REMEMBRANCE }

    /**
     * Display labels keyed by sticker ID, with one entry for each ID in ART, ANIMATED and
     * REMEMBRANCE; looking up any other ID gives null.
     */
    val NAMES =
        mapOf(
            "art-goodnight" to "Good night",
            "art-private" to "Private",
            "art-gm" to "GM",
            "art-shh" to "Shh",
            "art-moonrise" to "Moonrise",
            "art-wow" to "Wow",
            "anim-heart" to "Beating heart",
            "anim-moon" to "Rocking moon",
            "anim-stars" to "Twinkling stars",
            "anim-wave" to "Waving hand",
            "anim-sparkle" to "Sparkles",
            "anim-flame" to "Flickering flame",
            "rem-seal" to "Remembrance seal",
            "rem-capsule" to "Message capsule",
            "rem-laurel" to "Laurel",
        )
}
