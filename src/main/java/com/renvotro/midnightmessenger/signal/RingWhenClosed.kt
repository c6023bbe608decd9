package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit

/**
 * "Ring when I'm closed": whether a ring can reach the phone while the app is closed, and the
 * one-time hint pointing to the ntfy push helper.
 */
object RingWhenClosed {

    enum class Status {
        /** Push helper installed and the relay reports it OK. */
        READY_HELPER,
        /** Background connection on, but no ready push helper. */
        READY_BACKGROUND,
        /**
         * Neither is ready, so a ring can't reach the phone while closed.
         */
        NEEDS_HELPER,
    }

    /**
     * The helper wins over background. For example, both true gives READY_HELPER.
     */
    fun status(helperReady: Boolean, background: Boolean): Status = when {
        helperReady -> Status.READY_HELPER
        background -> Status.READY_BACKGROUND
        else -> Status.NEEDS_HELPER
    }

    /**
     * The helper counts as ready only with a distributor and the relay at OK. Any other relay
     * state falls through to the background check.
     */
    fun status(context: Context, push: UnifiedPushWake.Status = UnifiedPushWake.status.value): Status =
        status(
            push.distributor != null && push.relay == UnifiedPushWake.RelayState.OK,
            SignalConnectionService.isEnabled(context),
        )

    const val NTFY_PLAY = "https://play.google.com/store/apps/details?id=io.heckel.ntfy"
    const val NTFY_FDROID = "https://f-droid.org/packages/io.heckel.ntfy/"

    private const val PREFS = "ring_when_closed_v1"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A ring was missed while closed: mark the one-time hint pending, unless it was already shown. */
    fun missedWhileClosed(context: Context) {
        // Once hint_done is set, later misses never mark the hint pending again.
        if (!prefs(context).getBoolean("hint_done", false)) {
            prefs(context).edit { putBoolean("hint_pending", true) }
        }
    }

    /**
     * Readiness is checked on every call, so the hint hides if a helper or background connection
     * becomes ready after the miss.
     */
    fun showHint(context: Context): Boolean =
        prefs(context).getBoolean("hint_pending", false) &&
            !prefs(context).getBoolean("hint_done", false) &&
            status(context) == Status.NEEDS_HELPER

    fun hintDone(context: Context) {
        // Marks done and clears pending in one edit.
        prefs(context).edit {
            putBoolean("hint_done", true)
            putBoolean("hint_pending", false)
        }
    }

    /** Open the ntfy page on F-Droid, falling back to the Play Store if that can't be opened. */
    fun getNtfy(context: Context) {
        // NEW_TASK lets this start from a non-Activity context.
        val open = { url: String ->
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // startActivity throws when nothing can handle the link, and that failure triggers the
        // fallback. A failure of the Play link too is dropped silently.
        val opened = runCatching { open(NTFY_FDROID) }.isSuccess
        if (!opened) runCatching { open(NTFY_PLAY) }
    }
}
