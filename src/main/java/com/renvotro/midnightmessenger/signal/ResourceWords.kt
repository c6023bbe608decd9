/*
 * Supplies the ChatWrapped Words texts from Android resources. Each T key maps to one string
 * resource that is formatted with the caller's arguments. Each C key maps to a plural resource
 * chosen by a count. Hours of the day are turned into midnight, noon or twelve-hour am/pm labels.
 */
package com.renvotro.midnightmessenger.signal

import android.content.res.Resources
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.ChatWrapped.C
import com.renvotro.midnightmessenger.signal.ChatWrapped.T
import com.renvotro.midnightmessenger.signal.ChatWrapped.Words

internal class ResourceWords(private val res: Resources) : Words {

    /**
     * The when is an expression with no else branch, so every T value needs its own branch here.
     * The varargs are spread into getString and fill that resource's format placeholders.
     */
    override fun text(t: T, vararg args: Any?): String {
        val id = when (t) {
            T.INTRO_GROUP -> R.string.compose_wrapped_intro_group
            T.INTRO_ONE -> R.string.compose_wrapped_intro_one
            T.INTRO_LINE -> R.string.compose_wrapped_intro_line
            T.LOUDEST -> R.string.compose_wrapped_loudest
            T.WHO_TITLE -> R.string.compose_wrapped_who_title
            T.YOU_MORE -> R.string.compose_wrapped_you_more
            T.THEY_MORE -> R.string.compose_wrapped_they_more
            T.EVEN -> R.string.compose_wrapped_even
            T.WHO_LINE -> R.string.compose_wrapped_who_line
            T.STREAK_TITLE -> R.string.compose_wrapped_streak_title
            T.STREAK_LINE -> R.string.compose_wrapped_streak_line
            T.STREAK_NOW -> R.string.compose_wrapped_streak_now
            T.STREAK_ALL -> R.string.compose_wrapped_streak_all
            T.OWLS -> R.string.compose_wrapped_owls
            T.TIME_TITLE -> R.string.compose_wrapped_time_title
            T.WEEKDAYS -> R.string.compose_wrapped_weekdays
            T.TIME_LINE -> R.string.compose_wrapped_time_line
            T.AFTER_MIDNIGHT -> R.string.compose_wrapped_after_midnight
            T.TOP_EMOJI -> R.string.compose_wrapped_top_emoji
            T.REACTIONS_GIVEN -> R.string.compose_wrapped_reactions_given
            T.SHARED -> R.string.compose_wrapped_shared
            T.AND_COUNTING -> R.string.compose_wrapped_and_counting
            T.WRAP_TITLE -> R.string.compose_wrapped_wrap_title
            T.WRAP_LINE -> R.string.compose_wrapped_wrap_line
        }
        return res.getString(id, *args)
    }

    override fun count(c: C, n: Int): String {
        val id = when (c) {
            C.MESSAGE -> R.plurals.compose_wrapped_messages
            C.DAY -> R.plurals.compose_wrapped_days
            C.PHOTO -> R.plurals.compose_wrapped_photos
            C.VIDEO -> R.plurals.compose_wrapped_videos
            C.VOICE_NOTE -> R.plurals.compose_wrapped_voice_notes
            C.STICKER -> R.plurals.compose_wrapped_stickers
            C.REACTION -> R.plurals.compose_wrapped_reactions
        }
        // N selects the plural form and is also passed as the format argument, grouped by "%,d" in
        // the default locale; 12345 becomes "12,345" in an English locale.
        return res.getQuantityString(id, n, "%,d".format(n))
    }

    /**
     * Zero and 12 get their own words. Hours 1 to 11 use the am plural with the hour as both
     * quantity and argument. Any other value takes the pm branch less 12, so 15 gives quantity and
     * argument 3.
     */
    override fun hour(hour: Int): String = when (hour) {
        0 -> res.getString(R.string.compose_wrapped_midnight)
        12 -> res.getString(R.string.compose_wrapped_noon)
        in 1..11 -> res.getQuantityString(R.plurals.compose_wrapped_hour_am, hour, hour)
        else -> res.getQuantityString(R.plurals.compose_wrapped_hour_pm, hour - 12, hour - 12)
    }
}
