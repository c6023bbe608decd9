/*
 * Holds the profile editor's state and converts it both ways. from turns a stored OwnProfile into
 * a draft: nulls become empty strings, and interests, languages and fixed-choice text are
 * migrated. toOwnProfile goes back the other way: it trims text, turns blanks into null and drops
 * out-of-range numbers. problems checks the draft against the same ProfileDetails ranges and
 * validators that toOwnProfile uses. changesFrom compares the draft with a baseline draft, and the
 * companion helpers convert heights between centimetres and feet and inches.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AreaCircle
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import com.renvotro.midnightmessenger.signalpilot.ProfileAudiences
import com.renvotro.midnightmessenger.signalpilot.ProfileDetails
import com.renvotro.midnightmessenger.signalpilot.ProfileInterestCatalog
import com.renvotro.midnightmessenger.signalpilot.ProfileLink
import com.renvotro.midnightmessenger.signalpilot.ProfilePhotoRef
import com.renvotro.midnightmessenger.signalpilot.ProfilePrompt
import com.renvotro.midnightmessenger.signalpilot.ProfileTextChoices
import com.renvotro.midnightmessenger.signalpilot.ProfileVideoRef
import com.renvotro.midnightmessenger.signalpilot.ProfileWallet
import kotlin.math.roundToInt

/**
 * The profile editor's input state. [problems] and [toOwnProfile] derive everything read out of it.
 */
data class ProfileDraft(
    val name: String = "",
    val pronouns: String = "",
    val bio: String = "",
    /** jpeg bytes, or null for no avatar */
    val avatar: ByteArray? = null,
    /** photos already published */
    val photos: List<ProfilePhotoRef> = emptyList(),
    /** photos added but not yet published */
    val newPhotos: List<ByteArray> = emptyList(),
    val age: String = "",
    val location: String = "",
    val work: String = "",
    val company: String = "",
    val education: String = "",
    val heightCm: Int? = null,
    val weightKg: Int? = null,
    val lookingFor: List<String> = emptyList(),
    val relationship: String? = null,
    val drinks: String? = null,
    val smokes: String? = null,
    val kids: String? = null,
    val pets: String = "",
    val interestIds: List<String> = emptyList(),
    /** legacy interest labels that have no catalog id */
    val interests: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    val prompts: List<ProfilePrompt> = emptyList(),
    val email: String = "",
    val phone: String = "",
    val website: String = "",
    val links: List<ProfileLink> = emptyList(),
    val wallets: List<ProfileWallet> = emptyList(),
    val audiences: ProfileAudiences = ProfileAudiences(),
    val isBusiness: Boolean = false,
    val basicsOnly: Boolean = true,
    val area: AreaCircle? = null,
    val neighborhood: String = "",
    val status: String = "",
    val statusUntil: Long? = null,
    val videos: List<ProfileVideoRef> = emptyList(),
) {
    /**
     * Counts published photos plus those still waiting to upload, so a limit on photos can cover
     * both lists.
     */
    val photoCount: Int get() = photos.size + newPhotos.size

    /** Validation problems to show before saving; empty when the draft can be saved. */
    fun problems(): List<ProfileMessage> = buildList {
        // Each call adds one message, and its varargs become the message's format arguments, so
        // problem(res, 12) carries the list [12].
        fun problem(res: Int, vararg args: Any) {
            add(ProfileMessage(res, args.toList()))
        }

        // A name that holds only whitespace counts as missing, because toOwnProfile would trim it
        // to "".
        if (name.isBlank()) problem(R.string.prof_problem_name)
        // A blank age is allowed and saved as null. Otherwise the trimmed text must parse and fall
        // in AGES, so " 30 " passes but "abc" or an out-of-range number is flagged.
        if (age.isNotBlank() && age.trim().toIntOrNull().let { it == null || it !in ProfileDetails.AGES })
            problem(R.string.prof_problem_age)
        if (heightCm != null && heightCm !in ProfileDetails.HEIGHTS_CM) problem(R.string.prof_problem_height)
        if (weightKg != null && weightKg !in ProfileDetails.WEIGHTS_KG) problem(R.string.prof_problem_weight)
        // Catalog ids and legacy labels share one cap: 10 ids plus 3 labels makes 13 and fails.
        if (interestIds.size + interests.size > 12)
            problem(R.string.prof_problem_interests, 12)
        if (website.isNotBlank() && !ProfileDetails.isSafeUrl(website.trim()))
            problem(R.string.prof_problem_website)
        if (email.isNotBlank() && !ProfileDetails.isEmail(email.trim())) problem(R.string.prof_problem_email)
        // The phone is checked in the same normalized form that toOwnProfile stores, so "+1 (555)
        // 010-0000" is validated as "+15550100000".
        if (phone.isNotBlank() && !ProfileDetails.isPhone(normalizedPhone()))
            problem(R.string.prof_problem_phone)
        // Positions are reported 1-based. One link can add two problems, one for a blank label or
        // one longer than 24 characters, and one for its trimmed URL. The URL is checked even when
        // blank.
        links.forEachIndexed { i, link ->
            if (link.label.isBlank() || link.label.length > 24)
                problem(R.string.prof_problem_link_label, i + 1)
            if (!ProfileDetails.isSafeUrl(link.url.trim())) problem(R.string.prof_problem_link_url, i + 1)
        }
        // The address is trimmed before the check, matching the trimmed address that toOwnProfile
        // stores. Wallet labels are not checked here.
        wallets.forEachIndexed { i, w ->
            val t = w.address.trim()
            // printable ASCII only, no spaces
            if (t.isEmpty() || t.length > 200 || !t.all { c -> c.code in 0x21..0x7e })
                problem(R.string.prof_problem_wallet, i + 1)
        }
        // The 48-character limit is measured after trimming, which matches the stored value.
        if (neighborhood.trim().length > 48) problem(R.string.prof_problem_neighborhood)
        // A blank answer is flagged here, although toOwnProfile would quietly drop that prompt.
        prompts.forEachIndexed { i, p -> if (p.a.isBlank()) problem(R.string.prof_problem_prompt, i + 1) }
        // Only once everything else passes: text that sanitizing would alter can't be saved as typed.
        if (isEmpty()) {
            // The check runs only on the built details, so name, pronouns and bio are not part of
            // it.
            val built = toOwnProfile().details
            if (built != built.sanitized()) problem(R.string.prof_problem_characters)
        }
    }

    /**
     * Pairs catalog ids with legacy labels. toOwnProfile passes this to wireLabels for the
     * interests list and sends the raw interestIds next to it.
     */
    val interestSelection: ProfileInterestCatalog.Selection
        get() = ProfileInterestCatalog.Selection(interestIds, interests)

    /**
     * Keeps every '+' and digit wherever they appear, so "1+2" stays "1+2". Whether the result is
     * valid is left to isPhone.
     */
    private fun normalizedPhone(): String = phone.filter { it == '+' || it.isDigit() }

    /**
     * Does no validation of its own. An out-of-range age, height or weight silently becomes null
     * and blank prompts are dropped, so problems must run first if the user is to see why.
     */
    fun toOwnProfile(): OwnProfile {
        // statusUntil is kept only while status has text. Blank wallet labels become null, but
        // links are kept even when their fields trim to empty.
        val details = ProfileDetails(
            photos = photos,
            age = age.trim().toIntOrNull()?.takeIf { it in ProfileDetails.AGES },
            location = location.trim().ifEmpty { null },
            work = work.trim().ifEmpty { null },
            company = company.trim().ifEmpty { null },
            education = education.trim().ifEmpty { null },
            heightCm = heightCm?.takeIf { it in ProfileDetails.HEIGHTS_CM },
            languages = languages,
            interests = ProfileInterestCatalog.wireLabels(interestSelection),
            lookingFor = lookingFor,
            relationship = relationship,
            drinks = drinks,
            smokes = smokes,
            kids = kids,
            pets = pets.trim().ifEmpty { null },
            prompts = prompts.map { ProfilePrompt(it.q, it.a.trim()) }.filter { it.a.isNotEmpty() },
            website = website.trim().ifEmpty { null },
            links = links.map { ProfileLink(it.label.trim(), it.url.trim()) },
            email = email.trim().ifEmpty { null },
            phone = normalizedPhone().ifEmpty { null },
            wallets = wallets.map { ProfileWallet(it.chain, it.network, it.address.trim(), it.label?.trim()?.ifEmpty { null }) },
            area = area,
            neighborhood = neighborhood.trim().ifEmpty { null },
            weightKg = weightKg?.takeIf { it in ProfileDetails.WEIGHTS_KG },
            interestIds = interestIds,
            status = status.trim().ifEmpty { null },
            statusUntil = statusUntil.takeIf { status.isNotBlank() },
            videos = videos,
        )
        // The name is trimmed but never turned into null, so a blank name gives an empty string,
        // which problems rejects.
        return OwnProfile(
            name.trim(),
            pronouns.trim().ifEmpty { null },
            bio.trim().ifEmpty { null },
            avatar,
            details,
            audiences,
            isBusiness = isBusiness,
            basicsOnly = basicsOnly,
        )
    }

    /**
     * New photo bytes always count as a change. Otherwise the list sizes and the built profile's
     * JSON are compared.
     */
    fun changesFrom(other: ProfileDraft?): Boolean = other == null ||
        newPhotos.isNotEmpty() ||
        prompts.size != other.prompts.size ||
        links.size != other.links.size ||
        wallets.size != other.wallets.size ||
        toOwnProfile().toJson().toString() != other.toOwnProfile().toJson().toString()

    companion object {
        // A null profile gives the default, empty draft.
        fun from(profile: OwnProfile?): ProfileDraft {
            if (profile == null) return ProfileDraft()
            val d = profile.details
            // Splits the stored interests into catalog ids and leftover legacy labels, which fill
            // interestIds and interests.
            val migrated = ProfileInterestCatalog.migrate(d.interestIds, d.interests)
            // newPhotos starts empty, so a draft made straight from a profile does not count as
            // changed through photos in changesFrom.
            return ProfileDraft(
                name = profile.displayName,
                pronouns = fromChoice(ProfileTextChoices.PRONOUNS, profile.pronouns),
                bio = profile.bio.orEmpty(),
                avatar = profile.avatarJpeg,
                photos = d.photos,
                newPhotos = emptyList(),
                age = d.age?.toString().orEmpty(),
                location = d.location.orEmpty(),
                work = d.work.orEmpty(),
                company = d.company.orEmpty(),
                education = fromChoice(ProfileTextChoices.EDUCATION, d.education),
                heightCm = d.heightCm,
                weightKg = d.weightKg,
                lookingFor = d.lookingFor,
                relationship = d.relationship,
                drinks = d.drinks,
                smokes = d.smokes,
                kids = d.kids,
                pets = fromChoice(ProfileTextChoices.PETS, d.pets),
                interestIds = migrated.ids,
                interests = migrated.legacy,
                languages = ProfileTextChoices.migrateLanguages(d.languages),
                prompts = d.prompts,
                email = d.email.orEmpty(),
                phone = d.phone.orEmpty(),
                website = d.website.orEmpty(),
                links = d.links,
                wallets = d.wallets,
                audiences = profile.audiences,
                isBusiness = profile.isBusiness,
                basicsOnly = profile.basicsOnly,
                area = d.area,
                neighborhood = d.neighborhood.orEmpty(),
                status = d.status.orEmpty(),
                statusUntil = d.statusUntil,
                videos = d.videos,
            )
        }

        // Uses the result of match when it finds one among the options. Otherwise it keeps the raw
        // value, or "" for null.
        private fun fromChoice(options: List<String>, value: String?): String =
            ProfileTextChoices.match(options, value) ?: value.orEmpty()

        fun feetInches(cm: Int): Pair<Int, Int> {
            // Rounds to whole inches before splitting. 180 cm is 70.87 inches, which rounds to 71
            // and gives 5 ft 11 in.
            val total = (cm / 2.54).roundToInt()
            return total / 12 to total % 12
        }

        // Rounds to the nearest centimetre. 5 ft 11 in is 71 inches, or 180.34 cm, which gives
        // 180, so the round trip from 180 cm is stable.
        fun centimetres(feet: Int, inches: Int): Int = ((feet * 12 + inches) * 2.54).roundToInt()
    }
}
