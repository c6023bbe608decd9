package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.ui.UxPass

/** Tracks, per community group, whether the alias note should be shown. The seen set lives in
 *  this device's shared preferences. */
object AliasNoteStore {
    const val PREFS = "ux_alias_note_v1"
    private const val TAKEN = "snapshot_taken"
    private const val BEFORE = "before"
    private const val SEEN = "seen"

    fun shows(context: Context, groupId: String, showsUsername: Boolean): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag and the snapshot are saved in one edit, so the snapshot is taken only on the
        // first call. Community groups created afterwards are never in BEFORE.
        if (!prefs.getBoolean(TAKEN, false)) {
            // First run: remember every community group that already exists.
            val existing = SignalMessaging.allGroups().filter(ChatGroup::isCommunity).map(ChatGroup::id).toSet()
            prefs.edit().putBoolean(TAKEN, true).putStringSet(BEFORE, existing).apply()
        }
        return UxPass.AliasNote.shows(
            groupId,
            prefs.getStringSet(BEFORE, emptySet()).orEmpty(),
            prefs.getStringSet(SEEN, emptySet()).orEmpty(),
            showsUsername,
        )
    }

    fun markSeen(context: Context, groupId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // `+` builds a new set, so the set returned by getStringSet is not changed in place.
        // Marking a group twice leaves SEEN unchanged.
        prefs.edit().putStringSet(SEEN, prefs.getStringSet(SEEN, emptySet()).orEmpty() + groupId).apply()
    }
}
