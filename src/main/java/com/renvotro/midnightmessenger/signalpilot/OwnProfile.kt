package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import org.json.JSONObject

/** This device's own profile - what it shows you and what it may share. */
class OwnProfile(
    val displayName: String,
    val pronouns: String? = null,
    val bio: String? = null,
    val avatarJpeg: ByteArray? = null,
    /** The longer profile, including the highlights. */
    val details: ProfileDetails = ProfileDetails(),
    /** Who each field may be shown to. */
    val audiences: ProfileAudiences = ProfileAudiences(),
    /** Marks the profile as a business. */
    val isBusiness: Boolean = false,
    /**
     * Holds every field to its basics limit, whatever the audiences say.
     * Off keeps the ordinary behaviour. See [effectiveAudiences].
     */
    val basicsOnly: Boolean = false,
    /** This profile is an autonomous agent; the flag travels with its shared copies. */
    val aiHost: Boolean = false,
    /**
     * Per-highlight audiences by highlight id, applied in [copyFor].
     * A highlight with no entry shows to CONTACTS.
     */
    val highlightAudiences: Map<String, Audience> = emptyMap(),
) {
    /** A highlight's sharing audience. ONLY ME is not a meaningful share. */
    fun highlightAudience(id: String): Audience =
        when (val a = highlightAudiences[id]) {
            // A missing entry and ONLY_ME both become CONTACTS. With basicsOnly on, the result is
            // then narrowed against MUTUAL.
            null, Audience.ONLY_ME -> Audience.CONTACTS
            else -> a
        }.let { if (basicsOnly) ProfileBasics.narrowed(it, Audience.MUTUAL) else it }

    /**
     * Replace the highlight list, keeping audiences only for the ids
     * that survive (capped at 12).
     */
    fun withHighlights(
        highlights: List<ProfileHighlight>,
        audiences: Map<String, Audience> = highlightAudiences,
    ): OwnProfile {
        // Audiences for highlights dropped by the cap are removed too, so highlightAudiences never
        // holds an id outside the kept list.
        val kept = highlights.take(12)
        val details = details.copy(highlights = kept)
        return OwnProfile(
            displayName, pronouns, bio, avatarJpeg, details,
            this.audiences, isBusiness, basicsOnly, aiHost,
            highlightAudiences = audiences.filterKeys { id -> kept.any { it.id == id } },
        )
    }

    fun effectiveAudience(field: ProfileField): Audience =
        if (basicsOnly) ProfileBasics.narrowed(audiences.get(field), ProfileBasics.limit(field))
        else audiences.get(field)

    /**
     * True only when basicsOnly actually changed this field's audience, not merely when it is on.
     */
    fun isLimitedByBasics(field: ProfileField): Boolean =
        basicsOnly && effectiveAudience(field) != audiences.get(field)

    /** The audiences actually applied to shares. With [basicsOnly] every field is held to its limit; no-op otherwise. */
    fun effectiveAudiences(): ProfileAudiences =
        if (!basicsOnly) audiences
        else ProfileField.entries.fold(ProfileAudiences()) { a, f -> a.with(f, effectiveAudience(f)) }

    fun withBasicsOnly(on: Boolean) = OwnProfile(
        displayName, pronouns, bio, avatarJpeg, details, audiences, isBusiness, on, aiHost, highlightAudiences,
    )

    /** The copy of this profile to show or share at [level]. */
    fun copyFor(level: Audience, sentAt: Long, username: String? = null): ChatPayload.Profile {
        val cap = effectiveAudiences()
        // Details (links, work, highlights) ride their own level.
        val shownDetails = details.visibleTo(level, cap)
        // Your highlights are your own list: entries above the viewer's
        // level stay home, whatever the field audience would allow.
        val modest = shownDetails.copy(
            highlights = shownDetails.highlights.filter {
                // A viewer at ONLY_ME sees no highlights at all. Otherwise each highlight is
                // checked against its own audience, in addition to the details filter above.
                level != Audience.ONLY_ME &&
                    level.restrictiveness >= highlightAudience(it.id).restrictiveness
            },
        )
        return ChatPayload.Profile(
            displayName = if (cap.allows(ProfileField.NAME, level) && displayName.isNotBlank()) displayName else (username ?: ""),
            pronouns = pronouns?.takeIf { cap.allows(ProfileField.PRONOUNS, level) },
            bio = bio?.takeIf { cap.allows(ProfileField.BIO, level) },
            isBusiness = isBusiness,
            avatarJpeg = avatarJpeg?.takeIf { cap.allows(ProfileField.PHOTO, level) },
            sentAt = sentAt,
            details = modest.takeIf { !it.isEmpty() },
            aiHost = aiHost,
            username = username?.takeIf { ChatPayload.USERNAME_CLAIM.matches(it) },
        )
    }

    fun toJson(): JSONObject = JSONObject()
        .put("displayName", displayName)
        .putOpt("pronouns", pronouns)
        .putOpt("bio", bio)
        .putOpt("avatarJpeg", avatarJpeg?.let { Base64.getEncoder().encodeToString(it) })
        .put("business", isBusiness)
        .put("details", details.toJson())
        .put("audiences", audiences.toJson())
        .put("basicsOnly", basicsOnly)
        .also {
            // These keys are written only when set; fromJson treats their absence as false and
            // empty.
            if (aiHost) it.put("aiHost", true)
            if (highlightAudiences.isNotEmpty()) {
                it.put("highlightAudiences", JSONObject().apply {
                    highlightAudiences.forEach { (id, a) -> put(id, a.name) }
                })
            }
        }

    companion object {
        fun fromJson(json: JSONObject) = OwnProfile(
            displayName = json.optString("displayName").take(64),
            pronouns = json.optString("pronouns").ifEmpty { null },
            bio = json.optString("bio").ifEmpty { null },
            avatarJpeg = json.optString("avatarJpeg").takeIf { it.isNotEmpty() }
                ?.let { Base64.getDecoder().decode(it) },
            details = json.optJSONObject("details")?.let(ProfileDetails::fromJson)
                ?: ProfileDetails(),
            audiences = ProfileAudiences.fromJson(json.optJSONObject("audiences")),
            isBusiness = json.optBoolean("business"),
            basicsOnly = json.optBoolean("basicsOnly", false),
            aiHost = json.optBoolean("aiHost"),
            highlightAudiences = json.optJSONObject("highlightAudiences")?.let { obj ->
                buildMap {
                    for (id in obj.keys()) {
                        // Ids whose audience name is unknown are skipped, not fatal to the load.
                        val a = Audience.entries.firstOrNull { it.name == obj.optString(id) } ?: continue
                        put(id, a)
                    }
                }
            } ?: emptyMap(),
        )

        /** An own profile rebuilt from a shared copy; audiences start at their defaults. */
        fun from(profile: ChatPayload.Profile) = OwnProfile(
            displayName = profile.displayName,
            pronouns = profile.pronouns,
            bio = profile.bio,
            avatarJpeg = profile.avatarJpeg,
            details = profile.details ?: ProfileDetails(),
            isBusiness = profile.isBusiness,
            aiHost = profile.aiHost,
        )
    }
}
