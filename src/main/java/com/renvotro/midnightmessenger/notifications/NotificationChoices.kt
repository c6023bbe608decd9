package com.renvotro.midnightmessenger.notifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistence for the small options behind alerts — what the lock screen shows, whether a
 * call rings, and which community messages come through.
 */
object NotificationChoices {

    /**
     * Renaming the file or any key below loses every stored choice.
     */
    private const val PREFS = "signal_alerts_v1"
    private const val SHOW_TEXT = "show_text" // legacy Boolean, read for migration
    private const val SHOWS = "lock_screen_shows"
    private const val CALLS_RING = "calls_ring"
    private const val COMMUNITY_ALERTS = "community_alerts"
    private const val COMMUNITIES = "communities_mentions" // legacy Boolean, read for migration

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * What the notification on the lock screen may carry — falling back to the legacy boolean
     * when nothing newer is stored.
     */
    fun shows(context: Context): AlertShows {
        val p = prefs(context)
        // The legacy boolean decides only when no newer code is stored or AlertShows.of gives null
        // for it.
        AlertShows.of(p.getString(SHOWS, null))?.let { return it }
        // The legacy `true` meant name and message; anything else is sealed.
        return if (p.getBoolean(SHOW_TEXT, false)) AlertShows.NAME_AND_MESSAGE else AlertShows.SEALED
    }

    /**
     * Both keys go in one edit, so they are committed together. apply() writes asynchronously.
     */
    fun setShows(context: Context, value: AlertShows) {
        prefs(context).edit()
            .putString(SHOWS, value.code)
            // Keep the old boolean in step for anything still reading it.
            .putBoolean(SHOW_TEXT, value == AlertShows.NAME_AND_MESSAGE)
            .apply()
    }

    /**
     * True only for NAME_AND_MESSAGE.
     */
    fun showText(context: Context): Boolean = shows(context) == AlertShows.NAME_AND_MESSAGE

    /** Whether an incoming call rings and buzzes, or arrives silently. Default on. */
    fun callsRing(context: Context): Boolean = prefs(context).getBoolean(CALLS_RING, true)

    fun setCallsRing(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(CALLS_RING, on).apply()

    /** Which community messages should reach you at all — falling back to the legacy boolean. */
    fun communityAlerts(context: Context): CommunityAlerts {
        val p = prefs(context)
        CommunityAlerts.of(p.getString(COMMUNITY_ALERTS, null))?.let { return it }
        // With neither key stored, the default is MENTIONS.
        if (!p.contains(COMMUNITIES)) return CommunityAlerts.MENTIONS
        // The old toggle on maps to mentions, off to off.
        return if (p.getBoolean(COMMUNITIES, true)) CommunityAlerts.MENTIONS
        else CommunityAlerts.OFF
    }

    /**
     * Every value except OFF writes the legacy toggle as true.
     */
    fun setCommunityAlerts(context: Context, value: CommunityAlerts) {
        prefs(context).edit()
            .putString(COMMUNITY_ALERTS, value.code)
            .putBoolean(COMMUNITIES, value != CommunityAlerts.OFF)
            .apply()
    }
}
