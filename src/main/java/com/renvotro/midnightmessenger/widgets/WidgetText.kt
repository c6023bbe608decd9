package com.renvotro.midnightmessenger.widgets

import com.renvotro.midnightmessenger.signal.isElderLoftCode
import com.renvotro.midnightmessenger.signal.loftFriendlyName

/**
 * The words every widget shows, in English, as pure functions.
 */
object WidgetText {
    fun inboxHeadline(unreadChats: Int?): String =
        when (unreadChats) {
            null -> "Inbox"
            0 -> "All caught up"
            1 -> "1 new chat"
            else -> "$unreadChats new chats"
        }

    /** What a tap buys, stated where the thumb is. */
    fun inboxDetail(unreadChats: Int?, signedIn: Boolean): String =
        when {
            !signedIn -> "Open CarrierMSG to set up chats"
            unreadChats == null -> "Open CarrierMSG to check"
            unreadChats == 0 -> "No new messages"
            else -> "Tap to read \u00b7 end-to-end encrypted"
        }

    /** The badge beside the mark: a count, never names, capped at 99+. */
    fun inboxBadge(unreadChats: Int?): String =
        when {
            unreadChats == null -> "\u2013"
            unreadChats > 99 -> "99+"
            else -> unreadChats.toString()
        }

    /** How long ago the network was read. */
    fun age(readAt: Long, now: Long): String {
        val minutes = ((now - readAt).coerceAtLeast(0L) / 60_000).toInt()
        return when {
            minutes < 1 -> "Read just now"
            minutes < 60 -> "Read $minutes min ago"
            minutes < 60 * 48 -> "Read ${minutes / 60} h ago"
            else -> "Read ${minutes / (60 * 24)} days ago"
        }
    }

    fun shieldWords(shield: String?): String =
        when (shield) {
            "ACTIVE" -> "Elder Loft serving"
            "STANDBY" -> "Elder Loft on standby"
            "FALLBACK" -> "Elder Loft back in service"
            "UNKNOWN" -> "Elder Loft"
            else -> "Elder Loft not reported"
        }

    fun cellsHeadline(network: WidgetNetwork?): String =
        when {
            network == null -> "Loft network"
            !network.available -> "Lofts not reported"
            !network.cellsOn -> "Lofts off"
            network.online == 1 -> "1 Loft online"
            else -> "${network.online} Lofts online"
        }

    /** Home, shield and age on one summary line. The home Loft is shown by
     *  its friendly name. */
    fun cellsDetail(network: WidgetNetwork?, now: Long): String =
        network?.let { net ->
            listOfNotNull(
                net.homeCode?.let { code ->
                    if (isElderLoftCode(code)) "Home: Elder Loft"
                    else "Home " + loftFriendlyName(code)
                },
                shieldWords(net.shield),
                age(net.readAt, now),
            ).joinToString(" \u00b7 ")
        } ?: "Open Loft network once to read it"

    fun cellsDescription(network: WidgetNetwork?, now: Long): String =
        "${cellsHeadline(network)}. ${cellsDetail(network, now)}"
}
