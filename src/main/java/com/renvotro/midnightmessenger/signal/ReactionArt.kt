/*
 * Resolves reaction and category id strings to Android resource ids by exact, case-sensitive
 * matching in when expressions, holding no state. drawable and name branch over the same reaction
 * ids in the same order, so one id yields a matching picture and label. category and tab do the
 * same for category ids, giving a long label and a short tab label. Every function ends in an else
 * branch, so no input throws or yields an unresolved resource: unmatched reaction ids resolve to
 * the heart, and unmatched category ids to the utility strings.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/** Bundled artwork + names for call-reaction ids. A new id needs a drawable + string + branch here. */
object ReactionArt {

    /**
     * Returns the drawable resource for a reaction id. Matching is on the whole string, so "comet"
     * yields R.drawable.reaction_comet, while "Comet" or "comet " match no branch and fall to the
     * heart, the same as any id without a branch here. Because the fallback is silent, a
     * misspelled id in a new branch shows the heart instead of failing, so check each new branch
     * against its id exactly. Keep this list aligned with name below; an id added here alone gets
     * its own picture but the heart's label.
     */
    fun drawable(id: String): Int = when (id) {
        "message_through" -> R.drawable.reaction_message_through
        "letter_in_beak" -> R.drawable.reaction_letter_in_beak
        "cher_ami" -> R.drawable.reaction_cher_ami
        "in_flight" -> R.drawable.reaction_in_flight
        "on_the_perch" -> R.drawable.reaction_on_the_perch
        "welcome" -> R.drawable.reaction_welcome
        "coming_home" -> R.drawable.reaction_coming_home
        "gathering" -> R.drawable.reaction_gathering
        "comet" -> R.drawable.reaction_comet
        "north_star" -> R.drawable.reaction_north_star
        "constellation" -> R.drawable.reaction_constellation
        "crescent_moon" -> R.drawable.reaction_crescent_moon
        "calm_sky" -> R.drawable.reaction_calm_sky
        "perch" -> R.drawable.reaction_perch
        "nest" -> R.drawable.reaction_nest
        "loft_window" -> R.drawable.reaction_loft_window
        "dusk_window" -> R.drawable.reaction_dusk_window
        "open_door" -> R.drawable.reaction_open_door
        "shared_loft" -> R.drawable.reaction_shared_loft
        "listening" -> R.drawable.reaction_listening
        "thinking" -> R.drawable.reaction_thinking
        "soft_smile" -> R.drawable.reaction_soft_smile
        "soft_cloud" -> R.drawable.reaction_soft_cloud
        "soft_laugh" -> R.drawable.reaction_soft_laugh
        "quiet_wave" -> R.drawable.reaction_quiet_wave
        "quiet_clap" -> R.drawable.reaction_quiet_clap
        "sealed_letter" -> R.drawable.reaction_sealed_letter
        "ribbon" -> R.drawable.reaction_ribbon
        "wax_seal" -> R.drawable.reaction_wax_seal
        "shield" -> R.drawable.reaction_shield
        "signet" -> R.drawable.reaction_signet
        "closed_envelope" -> R.drawable.reaction_closed_envelope
        "stamp" -> R.drawable.reaction_stamp
        "feather" -> R.drawable.reaction_feather
        "heart" -> R.drawable.reaction_heart
        "thumbs_up" -> R.drawable.reaction_thumbs_up
        "yes" -> R.drawable.reaction_yes
        "star" -> R.drawable.reaction_star
        "folded_note" -> R.drawable.reaction_folded_note
        "thanks" -> R.drawable.reaction_thanks
        "wing_salute" -> R.drawable.reaction_wing_salute
        "nod" -> R.drawable.reaction_nod
        "wait" -> R.drawable.reaction_wait
        "be_right_back" -> R.drawable.reaction_be_right_back
        "need_a_minute" -> R.drawable.reaction_need_a_minute
        "lower_hand" -> R.drawable.reaction_lower_hand
        "raise_hand" -> R.drawable.reaction_raise_hand
        "route" -> R.drawable.reaction_route
        else -> R.drawable.reaction_heart   // unknown id falls back to the heart
    }

    /**
     * Returns the string resource naming a reaction id, alongside drawable. It mirrors drawable
     * branch for branch, and its fallback is also the heart, so an unknown id gets a heart picture
     * and a heart label that agree. Example: name("raise_hand") gives
     * R.string.reaction_raise_hand, while name("wave") matches nothing (only "quiet_wave" exists)
     * and gives R.string.reaction_heart. The result is an Int resource id, so callers still turn
     * it into text through a Context or stringResource.
     */
    fun name(id: String): Int = when (id) {
        "message_through" -> R.string.reaction_message_through
        "letter_in_beak" -> R.string.reaction_letter_in_beak
        "cher_ami" -> R.string.reaction_cher_ami
        "in_flight" -> R.string.reaction_in_flight
        "on_the_perch" -> R.string.reaction_on_the_perch
        "welcome" -> R.string.reaction_welcome
        "coming_home" -> R.string.reaction_coming_home
        "gathering" -> R.string.reaction_gathering
        "comet" -> R.string.reaction_comet
        "north_star" -> R.string.reaction_north_star
        "constellation" -> R.string.reaction_constellation
        "crescent_moon" -> R.string.reaction_crescent_moon
        "calm_sky" -> R.string.reaction_calm_sky
        "perch" -> R.string.reaction_perch
        "nest" -> R.string.reaction_nest
        "loft_window" -> R.string.reaction_loft_window
        "dusk_window" -> R.string.reaction_dusk_window
        "open_door" -> R.string.reaction_open_door
        "shared_loft" -> R.string.reaction_shared_loft
        "listening" -> R.string.reaction_listening
        "thinking" -> R.string.reaction_thinking
        "soft_smile" -> R.string.reaction_soft_smile
        "soft_cloud" -> R.string.reaction_soft_cloud
        "soft_laugh" -> R.string.reaction_soft_laugh
        "quiet_wave" -> R.string.reaction_quiet_wave
        "quiet_clap" -> R.string.reaction_quiet_clap
        "sealed_letter" -> R.string.reaction_sealed_letter
        "ribbon" -> R.string.reaction_ribbon
        "wax_seal" -> R.string.reaction_wax_seal
        "shield" -> R.string.reaction_shield
        "signet" -> R.string.reaction_signet
        "closed_envelope" -> R.string.reaction_closed_envelope
        "stamp" -> R.string.reaction_stamp
        "feather" -> R.string.reaction_feather
        "heart" -> R.string.reaction_heart
        "thumbs_up" -> R.string.reaction_thumbs_up
        "yes" -> R.string.reaction_yes
        "star" -> R.string.reaction_star
        "folded_note" -> R.string.reaction_folded_note
        "thanks" -> R.string.reaction_thanks
        "wing_salute" -> R.string.reaction_wing_salute
        "nod" -> R.string.reaction_nod
        "wait" -> R.string.reaction_wait
        "be_right_back" -> R.string.reaction_be_right_back
        "need_a_minute" -> R.string.reaction_need_a_minute
        "lower_hand" -> R.string.reaction_lower_hand
        "raise_hand" -> R.string.reaction_raise_hand
        "route" -> R.string.reaction_route
        else -> R.string.reaction_heart   // unknown id falls back to the heart
    }

    /** Label for a reaction category. */
    fun category(id: String): Int = when (id) {
        "pigeons" -> R.string.call_reactions_cat_pigeons
        "sky" -> R.string.call_reactions_cat_sky
        "lofts" -> R.string.call_reactions_cat_lofts
        "quiet" -> R.string.call_reactions_cat_quiet
        "seals" -> R.string.call_reactions_cat_seals
        else -> R.string.call_reactions_cat_utility
    }

    /** Short tab label for a reaction category. */
    fun tab(id: String): Int = when (id) {
        "pigeons" -> R.string.call_reactions_tab_pigeons
        "sky" -> R.string.call_reactions_tab_sky
        "lofts" -> R.string.call_reactions_tab_lofts
        "quiet" -> R.string.call_reactions_tab_quiet
        "seals" -> R.string.call_reactions_tab_seals
        else -> R.string.call_reactions_tab_utility
    }
}
