package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Persists whether the roomy-loft nudge is on and when the pouch-check was last
 * tended, in private SharedPreferences.
 */
object LoftCheckupStore {

    private const val PREFS = "loft_checkup_v1"
    private const val ENABLED = "enabled"
    private const val LAST_DONE = "last_done_at"
    private const val FIRST_SEEN = "first_seen_at"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to true, so the nudge is on until the user turns it off.
     */
    fun enabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(ENABLED, on).apply()
    }

    /**
     * The millis we first became aware the nudge exists — set to [now] on the
     * first call if absent.
     */
    fun firstSeenAt(context: Context, now: Long = System.currentTimeMillis()): Long {
        val p = prefs(context)
        // apply() updates the in-memory values at once, so the read below returns the stored time,
        // not the fallback.
        if (!p.contains(FIRST_SEEN)) p.edit().putLong(FIRST_SEEN, now).apply()
        return p.getLong(FIRST_SEEN, now)
    }

    /**
     * Absence means the check was never tended, reported as null rather than 0.
     */
    fun lastDoneAt(context: Context): Long? =
        if (prefs(context).contains(LAST_DONE)) prefs(context).getLong(LAST_DONE, 0L) else null

    /** Marks the pouch-check tended. */
    fun markDone(context: Context, now: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(LAST_DONE, now).apply()
    }

    /** Convenience: is the nudge due right now, per [LoftCheckup]. */
    fun due(context: Context, now: Long = System.currentTimeMillis()): Boolean =
        LoftCheckup.due(enabled(context), firstSeenAt(context, now), lastDoneAt(context), now)
}
