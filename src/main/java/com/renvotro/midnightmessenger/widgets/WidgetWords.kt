/*
 * Builds the text widgets show from string and plural resources, read through a Context localized
 * once at construction. Each method maps snapshot values such as unread counts, network state or
 * moon phase to one resource. cellsDetail composes its summary from the home code, shieldWords and
 * age, and the moon methods take phase and next full moon from SkyMath and WidgetMoon.
 */
package com.renvotro.midnightmessenger.widgets

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.signal.SkyMath
import com.renvotro.midnightmessenger.signal.isElderLoftCode
import com.renvotro.midnightmessenger.signal.loftFriendlyName
import kotlin.math.floor

/**
 * Everything a widget presents, resolved against the user's chosen app
 * language rather than the system default.
 *
 * [WidgetText] is the same composition in plain English.
 */
class WidgetWords(context: Context) {
    /** Localized once per instance. */
    private val words: Context = AppLanguage.localized(context)

    /**
     * Spreads args into the resource's format arguments.
     */
    fun get(id: Int, vararg args: Any): String = words.getString(id, *args)

    /** Plurality is fetched per count, never by appending an "s": "1 new chats"
     *  is wrong in every language, and some have more than two forms. */
    private fun count(resource: Int, count: Int): String =
        words.resources.getQuantityString(resource, count, count)

    /**
     * null means the count is unknown and gets a generic headline, 0 gets its own text, and any
     * other count goes through the plural resource.
     */
    fun inboxHeadline(unreadChats: Int?): String =
        when (unreadChats) {
            null -> get(R.string.notif_widget_private_inbox)
            0 -> get(R.string.notif_widget_all_caught_up)
            else -> count(R.plurals.notif_widget_new_private_chats, unreadChats)
        }

    /**
     * Order matters: being signed out wins over any unread count.
     */
    fun inboxDetail(unreadChats: Int?, signedIn: Boolean): String =
        when {
            !signedIn -> get(R.string.notif_widget_set_up)
            unreadChats == null -> get(R.string.notif_widget_check)
            unreadChats == 0 -> get(R.string.notif_widget_no_new)
            else -> get(R.string.notif_widget_tap_to_read)
        }

    /**
     * A readAt in the future counts as zero minutes. Minutes are floored, so 150 gives 2 h; hours
     * run up to 47 and days start at 2,880 minutes, with 3,000 minutes giving 2 days.
     */
    fun age(readAt: Long, now: Long): String {
        val minutes = ((now - readAt).coerceAtLeast(0L) / 60_000).toInt()
        return when {
            minutes < 1 -> get(R.string.notif_widget_read_now)
            minutes < 60 -> get(R.string.notif_widget_read_minutes, minutes)
            minutes < 60 * 48 -> get(R.string.notif_widget_read_hours, minutes / 60)
            else -> get(R.string.notif_widget_read_days, minutes / (60 * 24))
        }
    }

    /**
     * Any shield string outside the four known values, including null, gets the not-reported text.
     */
    fun shieldWords(shield: String?): String =
        when (shield) {
            "ACTIVE" -> get(R.string.notif_widget_shield_active)
            "STANDBY" -> get(R.string.notif_widget_shield_standby)
            "FALLBACK" -> get(R.string.notif_widget_shield_fallback)
            "UNKNOWN" -> get(R.string.notif_widget_shield_unknown)
            else -> get(R.string.notif_widget_shield_none)
        }

    /**
     * Unavailable is checked before off, and only an available, switched-on network shows a count,
     * used as the plural quantity.
     */
    fun cellsHeadline(network: WidgetNetwork?): String =
        when {
            network == null -> get(R.string.notif_widget_cell_network)
            !network.available -> get(R.string.notif_widget_cells_not_reported)
            !network.cellsOn -> get(R.string.notif_widget_cells_off)
            else -> count(R.plurals.notif_widget_cells_online, network.online)
        }

    /**
     * The home part is dropped when homeCode is null; shield and age are always present, joined
     * with a middle dot. A null network gives the single prompt instead.
     */
    fun cellsDetail(network: WidgetNetwork?, now: Long): String =
        network?.let { net ->
            listOfNotNull(
                net.homeCode?.let { code ->
                    if (isElderLoftCode(code)) {
                        get(R.string.notif_widget_home_elder)
                    } else {
                        get(R.string.notif_widget_home_cell, loftFriendlyName(code))
                    }
                },
                shieldWords(net.shield),
                age(net.readAt, now),
            ).joinToString(" \u00b7 ")
        } ?: get(R.string.notif_widget_open_network_once)

    /**
     * Rounds phase times eight to the nearest step: 0.5 gives 4.5, floor 4, full; 0.97 gives 8.26,
     * floor 8, and % 8 folds it back to new.
     */
    fun phaseName(phase: Double): String =
        get(PHASES[floor(phase * 8 + 0.5).toInt() % 8])

    /** "Tonight" while the phase is close to full, otherwise the days until
     *  the next full moon. */
    fun fullMoonCountdown(nowMs: Long, short: Boolean): String =
        if (SkyMath.moonPhase(nowMs) in 0.48306840400342355..0.5169315959965765) {
            get(R.string.notif_widget_full_tonight)
        } else {
            // Fractional days from now to the next full moon; under 1.5 reads as tomorrow,
            // otherwise it is rounded, so 2.6 shows 3.
            val days = (WidgetMoon.nextFullMoon(nowMs) - nowMs) / 86_400_000.0
            if (days < 1.5) {
                get(R.string.notif_widget_full_tomorrow)
            } else {
                get(
                    if (short) R.string.notif_widget_full_in_days_short
                    else R.string.notif_widget_full_in_days,
                    Math.round(days).toInt(),
                )
            }
        }

    private companion object {
        /** Indexed by the eight-way phase: new, waxing crescent, first quarter,
         *  waxing gibbous, full, waning gibbous, last quarter, waning crescent. */
        val PHASES =
            intArrayOf(
                R.string.notif_widget_moon_new,
                R.string.notif_widget_moon_waxing_crescent,
                R.string.notif_widget_moon_first_quarter,
                R.string.notif_widget_moon_waxing_gibbous,
                R.string.notif_widget_moon_full,
                R.string.notif_widget_moon_waning_gibbous,
                R.string.notif_widget_moon_last_quarter,
                R.string.notif_widget_moon_waning_crescent,
            )
    }
}
