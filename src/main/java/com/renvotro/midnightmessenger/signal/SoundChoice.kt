/*
 * Pairs a chat's tone with its haptic motif and round-trips the pair through a "sound|buzz"
 * string, with encode joining the two ids and decode reversing it, while both label forms build a
 * caption.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage

/**
 * What arrives in a chat: the tone plus the buzz (haptic motif).
 * Encoded as `"sound|buzz"`.
 */
data class SoundChoice(
    val sound: MidnightSound,
    val buzz: MidnightBuzz,
) {
    /**
     * decode gets this back only if neither id contains '|', since it demands exactly two parts.
     */
    fun encode(): String = "${sound.id}|${buzz.id}"

    val label: String
        get() = when {
            // Only this exact pair collapses to one word; a silent tone with a buzz still shows
            // both parts.
            sound == MidnightSound.SILENT && buzz == MidnightBuzz.OFF -> "Silent"
            else -> "${sound.label} · ${buzz.label}"
        }

    /** Localized mirror of [label]. */
    fun label(context: Context): String {
        val l = AppLanguage.localized(context)
        return when {
            sound == MidnightSound.SILENT && buzz == MidnightBuzz.OFF -> l.getString(R.string.notif_sound_silent_choice)
            else -> "${l.getString(sound.labelRes)} · ${l.getString(buzz.labelRes)}"
        }
    }

    companion object {
        fun decode(value: String?): SoundChoice? {
            // Null input, a part count other than two, or an unknown id each yield null rather
            // than a default.
            val parts = value?.split('|') ?: return null
            if (parts.size != 2) return null
            return SoundChoice(MidnightSound.of(parts[0]) ?: return null,
                MidnightBuzz.of(parts[1]) ?: return null)
        }
    }
}
