/*
 * Turns stored profile values into display text. Each category has a map from the stored key to a
 * fallback English label and, for most categories, a matching map to a string resource id. Field
 * and audience enums map to resource ids through exhaustive when expressions, so a new enum
 * constant will not compile until it gets a branch here. Height is shown in centimetres, or in
 * feet and inches split by ProfileDraft.feetInches.
 */
package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.ProfileField

/**
 * Holds only read-only maps, built once when the object is first accessed.
 */
object ProfileLabels {
    // Stored value -> fallback English label.
    val lookingFor = mapOf(
        "friends" to "Friends", "dating" to "Dating", "relationship" to "A relationship",
        "networking" to "Networking", "community" to "Community", "not_sure" to "Not sure yet",
    )
    /**
     * Keys mirror relationshipRes. A key that is absent from either map gives null when it is
     * looked up in that map.
     */
    val relationship = mapOf(
        "single" to "Single", "in_relationship" to "In a relationship", "married" to "Married",
        "complicated" to "It's complicated", "prefer_not" to "Prefer not to say",
    )
    val habits = mapOf("never" to "Never", "sometimes" to "Sometimes", "often" to "Often", "prefer_not" to "Prefer not to say")
    val kids = mapOf(
        "have" to "Have kids", "want" to "Want kids", "dont_want" to "Don't want kids",
        "open" to "Open to kids", "prefer_not" to "Prefer not to say",
    )
    /**
     * Chains have only English labels here. There is no chainsRes map, so no localized chain name
     * can be looked up in this object.
     */
    val chains = mapOf("midnight" to "Midnight", "cardano" to "Cardano")
    /**
     * Uses the same three keys as networksRes. Only mainnet has no test marker in its fallback
     * text.
     */
    val networks = mapOf("preprod" to "Preprod (test)", "preview" to "Preview (test)", "mainnet" to "Mainnet")

    // Stored value -> string resource.
    val lookingForRes = mapOf(
        "friends" to R.string.prof_looking_friends,
        "dating" to R.string.prof_looking_dating,
        "relationship" to R.string.prof_looking_relationship,
        "networking" to R.string.prof_looking_networking,
        "community" to R.string.prof_looking_community,
        "not_sure" to R.string.prof_looking_not_sure,
    )
    val relationshipRes = mapOf(
        "single" to R.string.prof_relationship_single,
        "in_relationship" to R.string.prof_relationship_in_relationship,
        "married" to R.string.prof_relationship_married,
        "complicated" to R.string.prof_relationship_complicated,
        "prefer_not" to R.string.prof_prefer_not_say,
    )
    /**
     * The prefer_not key appears in the relationship, habits and kids maps. All three resource
     * maps point it at the same prof_prefer_not_say string.
     */
    val habitsRes = mapOf(
        "never" to R.string.prof_habit_never,
        "sometimes" to R.string.prof_habit_sometimes,
        "often" to R.string.prof_habit_often,
        "prefer_not" to R.string.prof_prefer_not_say,
    )
    val kidsRes = mapOf(
        "have" to R.string.prof_kids_have,
        "want" to R.string.prof_kids_want,
        "dont_want" to R.string.prof_kids_dont_want,
        "open" to R.string.prof_kids_open,
        "prefer_not" to R.string.prof_prefer_not_say,
    )
    val networksRes = mapOf(
        "preprod" to R.string.prof_network_preprod,
        "preview" to R.string.prof_network_preview,
        "mainnet" to R.string.prof_network_mainnet,
    )
    /**
     * Prompt keys exist only as resource ids. There is no English fallback map for them.
     */
    val promptRes = mapOf(
        "perfect_day" to R.string.prof_prompt_perfect_day,
        "green_flag" to R.string.prof_prompt_green_flag,
        "try_this" to R.string.prof_prompt_try_this,
        "two_truths" to R.string.prof_prompt_two_truths,
        "weekend" to R.string.prof_prompt_weekend,
        "proud_of" to R.string.prof_prompt_proud_of,
        "simple_pleasure" to R.string.prof_prompt_simple_pleasure,
        "love_language" to R.string.prof_prompt_love_language,
    )

    fun height(cm: Int, imperial: Boolean): String {
        // Metric output is the raw integer, so height(180, false) gives "180 cm" with no
        // conversion.
        if (!imperial) return "$cm cm"
        // The pair from feetInches is destructured by position, so its first element must be feet
        // and its second inches.
        val (ft, inch) = ProfileDraft.feetInches(cm)
        return "$ft ft $inch in"
    }

    /**
     * Returns the resource id that names a profile field. Because the when has no else branch,
     * every ProfileField constant needs its own branch here.
     */
    @StringRes
    fun fieldRes(field: ProfileField): Int = when (field) {
        ProfileField.NAME -> R.string.prof_field_name
        ProfileField.PRONOUNS -> R.string.prof_field_pronouns
        ProfileField.PHOTO -> R.string.prof_field_photo
        ProfileField.BIO -> R.string.prof_field_bio
        ProfileField.PHOTOS -> R.string.prof_field_photos
        ProfileField.INTERESTS -> R.string.prof_field_interests
        ProfileField.LANGUAGES -> R.string.prof_field_languages
        ProfileField.PROMPTS -> R.string.prof_field_prompts
        ProfileField.LOOKING_FOR -> R.string.prof_field_looking_for
        ProfileField.AGE -> R.string.prof_field_age
        ProfileField.LOCATION -> R.string.prof_field_location
        ProfileField.WORK -> R.string.prof_field_work
        ProfileField.COMPANY -> R.string.prof_field_company
        ProfileField.EDUCATION -> R.string.prof_field_education
        ProfileField.HEIGHT -> R.string.prof_field_height
        ProfileField.WEIGHT -> R.string.prof_field_weight
        ProfileField.RELATIONSHIP -> R.string.prof_field_relationship
        ProfileField.DRINKS -> R.string.prof_field_drinks
        ProfileField.SMOKES -> R.string.prof_field_smokes
        ProfileField.KIDS -> R.string.prof_field_kids
        ProfileField.PETS -> R.string.prof_field_pets
        ProfileField.WEBSITE -> R.string.prof_field_website
        ProfileField.LINKS -> R.string.prof_field_links
        ProfileField.WALLETS -> R.string.prof_field_wallets
        ProfileField.AREA -> R.string.prof_field_area
        ProfileField.NEIGHBORHOOD -> R.string.prof_field_neighborhood
        ProfileField.EMAIL -> R.string.prof_field_email
        ProfileField.PHONE -> R.string.prof_field_phone
    }

    /**
     * Maps each of the four Audience values to its label resource. With no else branch, adding a
     * visibility level requires a new branch here.
     */
    @StringRes
    fun audienceRes(audience: Audience): Int = when (audience) {
        Audience.EVERYONE -> R.string.prof_audience_everyone
        Audience.MUTUAL -> R.string.prof_audience_mutual
        Audience.CONTACTS -> R.string.prof_audience_contacts
        Audience.ONLY_ME -> R.string.prof_audience_only_me
    }
}
