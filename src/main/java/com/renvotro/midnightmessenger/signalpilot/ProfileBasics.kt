package com.renvotro.midnightmessenger.signalpilot

/** Which fields belong to Basics, and the fixed visibility ceilings per field. */
object ProfileBasics {
    /**
     * Membership here alone gives a field the EVERYONE ceiling in limit; any field left out is
     * capped at MUTUAL unless it is Email or Phone.
     */
    val BASIC_FIELDS = setOf(
        ProfileField.NAME, ProfileField.PHOTO, ProfileField.PRONOUNS,
        ProfileField.BIO, ProfileField.INTERESTS, ProfileField.AREA,
    )

    /** The most permissive audience a field may be sent to: basics to everyone, Email and
     *  Phone to no one, everything else at most MUTUAL. */
    fun limit(field: ProfileField): Audience = when (field) {
        in BASIC_FIELDS -> Audience.EVERYONE
        ProfileField.EMAIL, ProfileField.PHONE -> Audience.ONLY_ME  // never sent
        else -> Audience.MUTUAL
    }

    /** The more restrictive of the two audiences, [a] on a tie. */
    fun narrowed(a: Audience, b: Audience): Audience =
        if (b.restrictiveness > a.restrictiveness) b else a
}
