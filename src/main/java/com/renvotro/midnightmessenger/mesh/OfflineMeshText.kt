package com.renvotro.midnightmessenger.mesh

import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEvent

/**
 * All the words that talk about the offline mesh, in one place, so every screen says the
 * same thing the same way. Keep these plain.
 */
object OfflineMeshText {

    const val TITLE = "Offline mesh (preview)"

    /** Short label for the offline mesh. */
    const val INDICATOR = "Offline mesh"

    /** The summary: what this does and who it reaches. */
    const val SUMMARY =
        "When there's no internet, messages hop through nearby CarrierMSG phones over Bluetooth " +
        "or a Wi-Fi network with no internet. " +
        "They stay end-to-end encrypted: phones that carry them can't read them or see who sent them. " +
        "Texts, photos and voice notes, to people you've already chatted with, while the app is open."

    /** What the preview can't do yet. */
    val FOOTNOTES: List<String> = listOf(
        "Preview, off by default",
        "Texts, photos and voice notes up to 3 MB (a photo takes about a minute per hop over Bluetooth, seconds over Wi-Fi); videos, groups and calls still need the internet",
        "Only people you've already chatted with",
        "Up to 7 hops (phone to phone) in all; every phone on the way needs this version",
        "The app must be open on every phone along the way",
        "Nearby phones can tell a mesh phone is around, and roughly how far a message has come",
        "Not yet tested between real phones",
    )

    class Step(val title: String, val sentence: String)

    const val EXPLAINER_TITLE = "How offline messaging works"

    /** The label of the diagram on the explainer. */
    const val ILLUSTRATION =
        "Illustration"

    val STEPS: List<Step> = listOf(
        Step(
            "No internet, no towers",
            "Your phone finds nearby CarrierMSG phones by itself, " +
                "over Bluetooth, Wi-Fi Direct (Android) or a Wi-Fi network with no internet. No pairing.",
        ),
        Step(
            "Locked on your phone",
            "Your message is end-to-end encrypted on your phone before it leaves, exactly as it is on the internet.",
        ),
        Step(
            "Nearby phones carry it",
            "A nearby phone passes the sealed envelope on, hop by hop. It can't open it: it sees only a random tag that changes every message.",
        ),
        Step(
            "Your friend's phone opens it",
            "Only your friend's phone recognises the tag and unlocks the message. A receipt comes back the same way.",
        ),
        Step(
            "Internet back? No doubles",
            "When the internet returns, the usual copy is sent too. Your friend's phone knows it already has it and drops it.",
        ),
    )

    /** The status line. */
    fun detail(s: MeshStatus): String {
        if (!s.enabled) return "Off"
        // The note is shown exactly as given, even if it is empty.
        if (!s.active) return s.note
        // 1 gives "1 nearby phone", 3 gives "3 nearby phones".
        val peers = if (s.nearby == 0) "Looking for nearby phones"
        else "${s.nearby} nearby phone${if (s.nearby == 1) "" else "s"}"
        return buildString {
            append(peers)
            // Zero counts are omitted, e.g. "2 nearby phones · 1 of yours waiting · carrying 3 for
            // others".
            if (s.waiting > 0) append(" · ${s.waiting} of yours waiting")
            if (s.carrying > 0) append(" · carrying ${s.carrying} for others")
        }
    }

    /**
     * Why the mesh is holding your messages, in the words the person can act on — or null when
     * nothing needs doing.
     */
    fun waitingReason(
        enabled: Boolean,
        ready: Boolean,
        internet: Boolean,
        appOpen: Boolean,
        bluetoothUsable: Boolean,
        permitted: Boolean,
        onWifi: Boolean,
    ): String? = when {
        // Branches are checked in order, so a disabled mesh returns empty text, not null, and
        // never reaches the hints below.
        !enabled -> ""
        !ready -> "Waiting for chats to open"
        // A working internet wins over every radio or app-state hint, even when the app is closed.
        internet -> "Standing by: the internet is working, so messages go the usual way"
        !appOpen -> "Works while the app is open"
        // The permission hint shows only when neither Bluetooth nor Wi-Fi is usable; on Wi-Fi this
        // returns null even without the permission.
        !bluetoothUsable && !onWifi -> if (!permitted) "Allow Nearby devices to use it"
            else "Turn on Bluetooth or Wi-Fi to use it"
        else -> null
    }

    /** A mesh event's outcome in a few words. */
    fun outcome(o: MeshEvent.Outcome): String = when (o) {
        // This exhaustive when over the enum stops compiling if an Outcome value has no label
        // here.
        MeshEvent.Outcome.FOR_ME -> "for this phone"
        MeshEvent.Outcome.CARRYING -> "carrying it on"
        MeshEvent.Outcome.LAST_HOP -> "last hop, not carried"
        MeshEvent.Outcome.ALREADY_SEEN -> "already had it"
        MeshEvent.Outcome.REFUSED -> "refused (expired, limit or full)"
    }

    /** The nearby count, split by the kind of link each phone is on. */
    fun nearbyLine(s: MeshStatus): String =
        if (!s.active) "—"
        else when {
            // When inactive the line is a dash, whatever the counts say.
            s.nearby == 0 -> "None yet"
            else -> {
                // Example: nearby 4 with 3 Bluetooth and 1 Wi-Fi gives "4 (3 Bluetooth · 1
                // Wi-Fi)". If every per-radio count is zero, only "4" shows.
                val radios = listOfNotNull(
                    "${s.nearbyBluetooth} Bluetooth".takeIf { s.nearbyBluetooth > 0 },
                    "${s.nearbyWifi} Wi-Fi".takeIf { s.nearbyWifi > 0 },
                    "${s.nearbyWifiDirect} Wi-Fi Direct".takeIf { s.nearbyWifiDirect > 0 },
                )
                buildString {
                    append(s.nearby)
                    if (radios.isNotEmpty()) append(" (${radios.joinToString(" · ")})")
                }
            }
        }
}
