/*
 * Builds the user-facing wording for sealed-sender delivery: fixed texts for the setting screen
 * and the refused-delivery banner, plus functions that turn a contact's SealedSenderStatus or a
 * group's SealedGroupStatus into receipt text with a good/not-good flag. receipt and groupReceipt
 * test conditions in a fixed order and return at the first match, so an earlier state hides every
 * later one. bannerText and the waiting receipt switch between singular and plural wording on the
 * count. Every member is a constant or a function of its arguments alone, with no stored state.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SealedGroupSplit
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * User-facing wording for sealed-sender delivery: the setting, the
 * refused-delivery banner, and the chat receipts.
 */
object SealedSenderText {
    /**
     * The Off receipt lines repeat this wording literally instead of referencing TITLE, so a
     * rename has to change them too.
     */
    const val TITLE = "Sealed sender (preview)"

    const val ON_NOTE =
        "On. Contacts get your sealed-sender key with your next message to them, inside the encrypted chat."

    /**
     * Tells the user the setting stays off when the home Loft lacks the feature.
     */
    const val NOT_OFFERED =
        "Your home Loft doesn't offer sealed sender yet. It stays off; nothing changed."

    const val SUMMARY =
        "Your messages to contacts who also turned this on travel without your account id on them: their Loft delivers them without knowing who sent them. Group posts too, to members who also turned it on (on Lofts that take them). Preview until the independent security review."

    /** Label for messages waiting after a refused sealed delivery. */
    const val QUEUED_LABEL = "Waiting: sealed delivery refused"

    /**
     * Heading for the banner whose body comes from bannerText.
     */
    const val BANNER_TITLE = "Sealed delivery was refused"

    /** @param waiting messages waiting in this chat. */
    fun bannerText(name: String, waiting: Int): String =
        "$name isn't accepting sealed messages from you right now (they may have " +
            "turned sealed sender off). " +
            (if (waiting == 1) "1 message waits" else "$waiting messages wait") +
            " here, encrypted. Send ${if (waiting == 1) "it" else "them"} the normal way? " +
            "Their Loft will then see that ${if (waiting == 1) "it's" else "they're"} from you."

    /**
     * Label for one answer to the question that bannerText ends with.
     */
    const val SEND_NORMALLY = "Send the normal way"

    /**
     * Label for the other answer to bannerText's question.
     */
    const val KEEP_WAITING = "Keep waiting"

    /** Receipt section: (line, good). */
    fun receipt(
        status: SignalAccount.SealedSenderStatus?,
        isGroup: Boolean = false,
    ): Pair<String, Boolean> {
        // Checked before the status gate: a group chat may have no resolved
        // status, and its line is the same either way.
        if (isGroup) {
            // Returned for every group chat whatever the status, flagged not good.
            return "Not for groups in this preview: group messages carry your account id." to false
        }
        // A null status, or a disabled one with nothing waiting, reads as Off; a disabled status
        // with messages waiting falls through to the waiting line.
        if (status == null || (!status.enabled && status.waiting == 0)) {
            return "Off: the Lofts see that your messages come from your account. " +
                "Turn on Sealed sender (preview) in You › Privacy & safety." to false
        }
        // Waiting outranks refused, multi-device and key checks: waiting = 3 gives "3 messages
        // wait", waiting = 1 gives "1 message waits".
        if (status.waiting > 0) {
            return "Waiting for you: their Loft refused sealed delivery; ${status.waiting} " +
                "${if (status.waiting == 1) "message waits" else "messages wait"} for your " +
                "choice in this chat." to false
        }
        // Refused is checked before multiDevice and hasKey, so a refused contact shows this line
        // even when a key is present.
        if (status.refused) {
            return "Refused: they aren't accepting sealed messages from you right now. " +
                "You'll be asked before anything goes the normal way." to false
        }
        // Multi-device contacts get the normal-route line even when they have shared a key.
        if (status.multiDevice) {
            return "Normal route: they use more than one device, and in this preview " +
                "only phone-only contacts get sealed messages. Their Loft sees your " +
                "account id." to false
        }
        // The last negative gate; any status passing it gets a line flagged good.
        if (!status.hasKey) {
            return "Not yet: they haven't shared a sealed-sender key with you (they " +
                "need it on too). Messages to them go the normal way: their Loft sees " +
                "your account id." to false
        }
        // lastSentSealed true gives the Sealed line, false adds a note about the last normal send
        // to Ready, and null gives plain Ready.
        return if (status.lastSentSealed == true) {
            "Sealed: your last message went without your account id on it. Their Loft " +
                "delivered it without knowing who sent it." to true
        } else {
            ("Ready: your next message to them goes sealed." +
                if (status.lastSentSealed == false) {
                    " (Your last one went the normal way.)"
                } else {
                    ""
                }) to true
        }
    }

    /** Receipt section for a group conversation: (title, detail, good).
     *  Based on the last post, or on the planned next one when nothing was
     *  posted yet. */
    fun groupReceipt(status: SignalAccount.SealedGroupStatus): Triple<String, String, Boolean> {
        // Disabled wins over every other field, including offered and post history.
        if (!status.enabled) {
            return Triple(
                "Off",
                "Lofts see that your group posts come from your account. Turn on Sealed sender (preview) " +
                    "in You › Privacy & safety.",
                false,
            )
        }
        // Loft support gate before any post history.
        if (status.offered == false) {
            // Only offered == false lands here; a null offered falls through to the post-history
            // lines.
            return Triple(
                "Not for groups yet on your home Loft",
                "Your home Loft can't take sealed group posts yet. Group posts " +
                    "go the normal way: the Loft sees your account id.",
                false,
            )
        }
        // The last post's split is preferred and planned is used only when nothing was posted;
        // verb switches tense to match.
        val plan = status.lastPost ?: status.planned
        val verb = if (status.lastPost == null) {
            "Your next post goes sealed to"
        } else {
            "Your last post went sealed to"
        }
        // Only ALL is flagged good; SOME, NORMAL and any other kind are not.
        return when (plan.kind) {
            SealedGroupSplit.Kind.ALL -> Triple(
                "Sealed for all ${plan.total} members",
                "$verb every member: their Lofts delivered it without knowing who sent it.",
                true,
            )
            // With sealed = 3 and total = 5 the title reads "Sealed for 3 of 5 members".
            SealedGroupSplit.Kind.SOME -> Triple(
                "Sealed for ${plan.sealed} of ${plan.total} members",
                "$verb ${plan.sealed} of ${plan.total} members. The others got the " +
                    "normal way: their app hasn't shared a sealed-sender key with you " +
                    "yet, it's an older version, or they use more than one device.",
                false,
            )
            // Any kind other than ALL, SOME or NORMAL falls to the else branch, worded as a group
            // with nobody else in it.
            SealedGroupSplit.Kind.NORMAL -> Triple(
                "Normal route",
                "No member has shared a sealed-sender key with you yet, so group posts " +
                    "go the normal way: the Loft sees your account id.",
                false,
            )
            else -> Triple(
                "Not used",
                "There's nobody else in this group yet.",
                false,
            )
        }
    }

    /**
     * Prefixes a value with the feature name, as in "Sealed sender (preview): Off".
     */
    fun groupLine(value: String): String = "Sealed sender (preview): $value"

    /** What the Lofts see of this chat's envelopes; less once the last
     *  message went sealed. */
    fun cellsSee(status: SignalAccount.SealedSenderStatus?): String =
        if (status?.lastSentSealed == true) {
            "Sealed envelopes: their size and when they're sent. For your sealed messages, only who they're for, not who sent them. Never what's inside."
        } else {
            "Sealed envelopes: their size, when they're sent, and the account ids they go between. Never what's inside."
        }

    /** Which way their latest message came; null when unknown. */
    fun incoming(status: SignalAccount.SealedSenderStatus?): String? =
        when (status?.lastReceivedSealed) {
            // Checked through a safe call, so a null status behaves like an unknown direction.
            true -> "Their latest message arrived sealed."
            false -> "Their latest message came the normal way."
            // Both a null status and a null lastReceivedSealed return null, leaving callers no
            // line to show.
            null -> null
        }
}
