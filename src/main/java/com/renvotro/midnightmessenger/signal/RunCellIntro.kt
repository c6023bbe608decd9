/*
 * Fixed English copy for the Run a Loft screen: a title, a list of points, and a note for when
 * chats are not set up yet.
 */
package com.renvotro.midnightmessenger.signal

/** Copy shown for "Run a Loft". */
internal object RunCellIntro {
    const val TITLE = "Run a Loft, from anywhere"
    /**
     * Each entry is one finished point of copy, in the order they are listed.
     */
    val POINTS = listOf(
        "It can't read the messages it carries, and it keeps no logs of IP addresses.",
        "Windows: one signed installer. Mac and Linux: a download package with an install script. No administrator rights needed.",
        "Get it at https://relay.example/download/",
        "Every country is welcome. Your Loft shows on the map only by a broad region, like \"Europe (West)\", never an address.",
        "Certification: after its first week, a linked Loft that's online at least 72 hours in the last 30 days gets you the Loft keeper badge. That's about 2½ hours a day.",
        "Like any mail server, while a message waits your Loft can see which accounts it's between, when it arrived and how big it is. Never what's inside.",
    )
    /**
     * Tells the user to set up chats before linking a Loft or earning the badge.
     */
    const val NEEDS_ACCOUNT =
        "To link a Loft to your account and get the Loft keeper badge, set up chats first (open Messages)."
}
