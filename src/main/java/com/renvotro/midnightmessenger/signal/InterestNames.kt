/*
 * Maps stable English interest and category ids to Android string resources, and from there to
 * text in the user's language. item and category each work in two steps: a plain when-table turns
 * the id into a resource id, and only on a match is the Context asked for the string, so an
 * unknown id never reaches the resources. Item ids and category ids sit in separate tables, so
 * "travel" gives a different resource depending on which lookup is called. Nothing is cached, so
 * every call repeats both steps.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/**
 * Localised display names for interest tags and categories.
 *
 * The interest and category IDs stay English, but the names the UI shows are
 * resolved from the string tables so they read in the user's language. The
 * `item`/`category` lookups take a fallback label, so an ID the table doesn't
 * know still renders that label.
 */
object InterestNames {

    /** The display name for an interest, or [fallback] if the id is unknown. */
    fun item(context: Context, id: String, fallback: String): String {
        // The elvis return exits early with the caller's fallback, so an id with no table entry,
        // including an empty string, yields that label unchanged rather than an error or a blank
        // name. Matching compares the whole id exactly and with case, so item(ctx, "AI", "AI")
        // returns the fallback "AI" even though "ai" is listed.
        val res = itemRes(id) ?: return fallback
        // getString resolves the resource against the Context's current configuration, so the same
        // id can give different text after a locale change. Callers that keep the returned string
        // will go on showing the old language until they look it up again.
        return context.getString(res)
    }

    /** The display name for an interest category, or [fallback] if the id is unknown. */
    fun category(context: Context, id: String, fallback: String): String {
        // This is the same early exit as in item, but it checks only the category table. An
        // interest id such as "ai" therefore returns the fallback here because categoryRes does
        // not list it, while "travel" matches in both tables, each with its own resource.
        val res = categoryRes(id) ?: return fallback
        // As in item, the text comes from the Context that is passed in. An application context
        // and an activity context with a different locale configuration can therefore return
        // different names for the same category id.
        return context.getString(res)
    }

    /**
     * The string resource for an interest's label, keyed by its id.
     * Null for an id without a string resource.
     */
    fun itemRes(id: String): Int? = when (id) {
        "ai" -> R.string.interest_ai
        "blockchain" -> R.string.interest_blockchain
        "crypto" -> R.string.interest_crypto
        "staking" -> R.string.interest_staking
        "privacy" -> R.string.interest_privacy
        "defi" -> R.string.interest_defi
        "zero-knowledge" -> R.string.interest_zero_knowledge
        "midnight" -> R.string.interest_midnight
        "gaming" -> R.string.interest_gaming
        "space" -> R.string.interest_space
        "developers" -> R.string.interest_developers
        "building" -> R.string.interest_building
        "design" -> R.string.interest_design
        "connectivity" -> R.string.interest_connectivity
        "world-mobile" -> R.string.interest_world_mobile
        "cardano" -> R.string.interest_cardano
        "startups" -> R.string.interest_startups
        "investing" -> R.string.interest_investing
        "telecom" -> R.string.interest_telecom
        "coffee" -> R.string.interest_coffee
        "craft-beer" -> R.string.interest_craft_beer
        "wine" -> R.string.interest_wine
        "cooking" -> R.string.interest_cooking
        "baking" -> R.string.interest_baking
        "tea" -> R.string.interest_tea
        "foodie" -> R.string.interest_foodie
        "vegan" -> R.string.interest_vegan
        "bbq" -> R.string.interest_bbq
        "basketball" -> R.string.interest_basketball
        "baseball" -> R.string.interest_baseball
        "american-football" -> R.string.interest_american_football
        "hockey" -> R.string.interest_hockey
        "golf" -> R.string.interest_golf
        "pickleball" -> R.string.interest_pickleball
        "tennis" -> R.string.interest_tennis
        "running" -> R.string.interest_running
        "walking" -> R.string.interest_walking
        "gym" -> R.string.interest_gym
        "yoga" -> R.string.interest_yoga
        "hiking" -> R.string.interest_hiking
        "climbing" -> R.string.interest_climbing
        "camping" -> R.string.interest_camping
        "mountains" -> R.string.interest_mountains
        "beaches" -> R.string.interest_beaches
        "surfing" -> R.string.interest_surfing
        "swimming" -> R.string.interest_swimming
        "skiing" -> R.string.interest_skiing
        "fishing" -> R.string.interest_fishing
        "cycling" -> R.string.interest_cycling
        "martial-arts" -> R.string.interest_martial_arts
        "soccer" -> R.string.interest_soccer
        "motorsports" -> R.string.interest_motorsports
        "travel" -> R.string.interest_travel
        "digital-nomad" -> R.string.interest_digital_nomad
        "latin-america" -> R.string.interest_latin_america
        "spanish" -> R.string.interest_spanish
        "languages" -> R.string.interest_languages
        "photography" -> R.string.interest_photography
        "road-trips" -> R.string.interest_road_trips
        "theater" -> R.string.interest_theater
        "art" -> R.string.interest_art
        "museums" -> R.string.interest_museums
        "film" -> R.string.interest_film
        "music" -> R.string.interest_music
        "live-music" -> R.string.interest_live_music
        "playing-music" -> R.string.interest_playing_music
        "jazz" -> R.string.interest_jazz
        "dancing" -> R.string.interest_dancing
        "karaoke" -> R.string.interest_karaoke
        "podcasts" -> R.string.interest_podcasts
        "tv" -> R.string.interest_tv
        "science" -> R.string.interest_science
        "history" -> R.string.interest_history
        "reading" -> R.string.interest_reading
        "meditation" -> R.string.interest_meditation
        "mental-health" -> R.string.interest_mental_health
        "entrepreneurship" -> R.string.interest_entrepreneurship
        "faith" -> R.string.interest_faith
        "politics" -> R.string.interest_politics
        "sustainability" -> R.string.interest_sustainability
        "volunteering" -> R.string.interest_volunteering
        "parenting" -> R.string.interest_parenting
        "animals" -> R.string.interest_animals
        "fashion" -> R.string.interest_fashion
        "new-here" -> R.string.interest_new_here
        "writing" -> R.string.interest_writing
        "anime" -> R.string.interest_anime
        "comics" -> R.string.interest_comics
        "chess" -> R.string.interest_chess
        "board-games" -> R.string.interest_board_games
        "puzzles" -> R.string.interest_puzzles
        "trivia" -> R.string.interest_trivia
        "gardening" -> R.string.interest_gardening
        "crafts" -> R.string.interest_crafts
        else -> null
    }

    /** The string resource for a category label, keyed by its id. */
    fun categoryRes(id: String): Int? = when (id) {
        "sports" -> R.string.interest_cat_sports
        "travel" -> R.string.interest_cat_travel
        "arts" -> R.string.interest_cat_arts
        "food" -> R.string.interest_cat_food
        "life" -> R.string.interest_cat_life
        "tech" -> R.string.interest_cat_tech
        "outdoors" -> R.string.interest_cat_outdoors
        "games" -> R.string.interest_cat_games
        else -> null
    }

}
