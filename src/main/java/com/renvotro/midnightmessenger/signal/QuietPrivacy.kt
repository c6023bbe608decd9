package com.renvotro.midnightmessenger.signal

/**
 * The about-this-chat privacy note: a short line shown in the chat, and the plain
 * points on who can read a direct chat, a group, or a community with an AI host.
 */
object QuietPrivacy {
    /** One line, riding the chat for [NOTE_MS] milliseconds. */
    const val NOTE_TEXT = "Encrypted end to end"
    /**
     * Milliseconds, so the line stays up for six seconds. shouldShow decides only whether it
     * appears, not how long. Kept a Long like the other millisecond values in this package.
     */
    const val NOTE_MS = 6_000L

    /** For a one-to-one chat. */
    val DIRECT_POINTS = listOf(
        "Only you and they can read this.",
        "The network carried it but can't read it.",
        "It can see that a message was sent, and when. Hiding even that (sealed sender) is coming.",
    )

    /** For a group, and the body for any community. */
    val GROUP_POINTS = listOf(
        "Only the members can read this. In a community with an AI host, the host is a member too.",
        "The network carried it but can't read it.",
        "It can see that a message was sent, and when. Hiding even that (sealed sender) is coming.",
    )

    /** For a community with an AI host: it reads, so say so. */
    val AI_HOST_POINTS = listOf(
        "This is an AI, not a person. It only talks inside its own community, never asks for money and can't be paid.",
        "It can read this community's messages, because it's a member.",
        "Its answers come from a sealed, verified (attested) confidential computer, or from our own machine if that check fails.",
        "It welcomes people and flags harmful posts for a human to review. It never bans or removes anyone by itself.",
    )

    /** Title for the AI host points. */
    const val AI_HOST_TITLE = "AI host"

    /**
     * Whether the note shows: no error, not editing, not a note to self, not queued,
     * and not already shown.
     */
    fun shouldShow(
        error: String?,
        editing: Boolean,
        noteToSelf: Boolean,
        queued: Boolean,
        alreadyShown: Boolean,
    ): Boolean = error == null && !editing && !noteToSelf && !queued && !alreadyShown
}
