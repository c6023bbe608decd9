package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import com.renvotro.midnightmessenger.signalpilot.ProfileField

/**
 * Model for the "Who sees what" view: which profile fields hold something and which audience
 * each of them reaches. Text is returned as string resource ids.
 */
object Disclosure {

    /** Things that never leave the device. */
    val NEVER_LEAVES = listOf(
        R.string.prof_never_leaves_contacts,
        R.string.prof_never_leaves_search,
        R.string.prof_never_leaves_locked_chats,
        R.string.prof_never_leaves_keys,
        R.string.prof_never_leaves_area_secret,
    )

    /** Protections that are not available yet. */
    val COMING = listOf(
        R.string.prof_coming_sealed_sender,
        R.string.prof_coming_nym,
    )

    val TIERS: Int = R.string.prof_disclosure_tiers
    val AREA = R.string.prof_disclosure_area

    /** One disclosable field the user actually has something in. */
    data class FieldRow(
        val field: ProfileField,
        /** What the field will actually be shown at, after the Basics gate. */
        val audience: Audience,
        val chosen: Audience,
        /** True when the Basics gate lowered [chosen] to [audience]. */
        val limitedByBasics: Boolean,
    )

    /** Whether the field holds anything worth disclosing at all. */
    fun hasValue(p: OwnProfile, field: ProfileField): Boolean {
        val d = p.details
        /**
         * No else branch: a new ProfileField will not compile until it gets a rule here.
         */
        return when (field) {
            ProfileField.NAME -> p.displayName.isNotBlank()
            ProfileField.PRONOUNS -> !p.pronouns.isNullOrBlank()
            ProfileField.PHOTO -> p.avatarJpeg != null
            // Bio counts as filled when either the bio or the status line has text.
            ProfileField.BIO -> !p.bio.isNullOrBlank() || !d.status.isNullOrBlank()
            // Photos and videos share one field, so either list being non-empty is enough.
            ProfileField.PHOTOS -> d.photos.isNotEmpty() || d.videos.isNotEmpty()
            // Interests can be free text or ids, and either one fills the field.
            ProfileField.INTERESTS -> d.interests.isNotEmpty() || d.interestIds.isNotEmpty()
            ProfileField.LANGUAGES -> d.languages.isNotEmpty()
            ProfileField.PROMPTS -> d.prompts.isNotEmpty()
            ProfileField.LOOKING_FOR -> d.lookingFor.isNotEmpty()
            ProfileField.AGE -> d.age != null
            ProfileField.LOCATION -> !d.location.isNullOrBlank()
            ProfileField.WORK -> !d.work.isNullOrBlank()
            ProfileField.COMPANY -> !d.company.isNullOrBlank()
            ProfileField.EDUCATION -> !d.education.isNullOrBlank()
            ProfileField.HEIGHT -> d.heightCm != null
            ProfileField.WEIGHT -> d.weightKg != null
            ProfileField.RELATIONSHIP -> d.relationship != null
            ProfileField.DRINKS -> d.drinks != null
            ProfileField.SMOKES -> d.smokes != null
            ProfileField.KIDS -> d.kids != null
            ProfileField.PETS -> !d.pets.isNullOrBlank()
            ProfileField.WEBSITE -> !d.website.isNullOrBlank()
            ProfileField.LINKS -> d.links.isNotEmpty()
            ProfileField.WALLETS -> d.wallets.isNotEmpty()
            ProfileField.AREA -> d.area != null
            ProfileField.NEIGHBORHOOD -> !d.neighborhood.isNullOrBlank()
            ProfileField.EMAIL -> !d.email.isNullOrBlank()
            ProfileField.PHONE -> !d.phone.isNullOrBlank()
        }
    }

    /**
     * Populated fields with their EFFECTIVE audience. Empty fields are omitted, and so is the
     * wallets field when [wallets] is false.
     */
    fun rows(p: OwnProfile?, wallets: Boolean = true): List<FieldRow> {
        // A missing profile yields no rows, so seenBy and reach then report nothing.
        p ?: return emptyList()
        // Rows keep ProfileField declaration order. Wallets are dropped before the value check
        // when hidden. chosen is the raw setting from audiences, while audience is the one after
        // the Basics gate.
        return ProfileField.entries
            .filterNot { !wallets && it == ProfileField.WALLETS }
            .filter { hasValue(p, it) }
            .map { FieldRow(it, p.effectiveAudience(it), p.audiences[it], p.isLimitedByBasics(it)) }
    }

    /**
     * The fields a given audience will actually see.
     * [Audience.ONLY_ME] is nobody's audience, so it sees nothing.
     */
    fun seenBy(p: OwnProfile?, level: Audience, wallets: Boolean = true): List<ProfileField> {
        // ONLY_ME is no viewer, so it sees nothing whatever its restrictiveness.
        if (level == Audience.ONLY_ME) return emptyList()
        // A field reaches level when level's restrictiveness is at least the field's. ONLY_ME
        // fields are left out whatever their restrictiveness value.
        return rows(p, wallets)
            .filter { it.audience != Audience.ONLY_ME && level.restrictiveness >= it.audience.restrictiveness }
            .map { it.field }
    }

    /** Rows grouped by their effective audience, in [Audience] order; empty groups are left out. */
    fun byAudience(rows: List<FieldRow>): List<Pair<Audience, List<FieldRow>>> =
        Audience.entries.mapNotNull { a -> rows.filter { it.audience == a }.takeIf { it.isNotEmpty() }?.let { a to it } }

    /** How many rows everyone, mutuals and contacts can each see. */
    fun reach(rows: List<FieldRow>): Triple<Int, Int, Int> {
        // This is the same reach rule as seenBy, and the two must change together.
        fun reaches(level: Audience) = rows.count {
            it.audience != Audience.ONLY_ME && level.restrictiveness >= it.audience.restrictiveness
        }
        // Order is fixed: everyone, mutuals, contacts.
        return Triple(reaches(Audience.EVERYONE), reaches(Audience.MUTUAL), reaches(Audience.CONTACTS))
    }

    /** The short chip name for an [Audience], used inline in sentences. */
    fun short(a: Audience): Int = when (a) {
        // This is exhaustive over Audience, so a new audience needs a short name here and in
        // explain.
        Audience.EVERYONE -> R.string.prof_disclosure_short_everyone
        Audience.MUTUAL -> R.string.prof_disclosure_short_mutual
        Audience.CONTACTS -> R.string.prof_disclosure_short_contacts
        Audience.ONLY_ME -> R.string.prof_disclosure_short_only_me
    }

    /** What the chip means, spelled out for the legend. */
    fun explain(a: Audience): Int = when (a) {
        Audience.EVERYONE -> R.string.prof_disclosure_explain_everyone
        Audience.MUTUAL -> R.string.prof_disclosure_explain_mutual
        Audience.CONTACTS -> R.string.prof_disclosure_explain_contacts
        Audience.ONLY_ME -> R.string.prof_disclosure_explain_only_me
    }

    /** The line stating what the profile proves, depending on whether the user is a verified adult. */
    fun provenLine(verifiedAdult: Boolean): Int = if (verifiedAdult)
        R.string.prof_disclosure_proven_verified
    else
        R.string.prof_disclosure_proven_nothing

    /** What the network itself can see. The IP line depends on the Hide-IP mode. */
    fun networkSees(hideIp: HideIpMode): List<Int> = listOf(
        R.string.prof_network_sees_who_whom,
        R.string.prof_network_sees_size,
        when (hideIp) {
            // Only the IP line varies by mode. The other entries are the same for every mode and
            // keep this order.
            HideIpMode.TOR -> R.string.prof_network_sees_ip_tor
            HideIpMode.CELLS -> R.string.prof_network_sees_ip_cells
            HideIpMode.OFF -> R.string.prof_network_sees_ip_unless
        },
        R.string.prof_network_sees_username_keys,
        R.string.prof_network_sees_groups,
        R.string.prof_network_sees_verified,
        R.string.prof_network_sees_interests,
    )
}
