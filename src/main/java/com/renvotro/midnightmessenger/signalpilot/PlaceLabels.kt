package com.renvotro.midnightmessenger.signalpilot

/**
 * The default label a receiver shows for a location, kept deliberately
 * narrow: a short, human area name, nothing that looks like numbers, nothing
 * that looks like coordinates.
 */
object PlaceLabels {
    /** The fixed disclosure text shown with a label. */
    const val DISCLOSURE = "Shows only an approximate area"

    /** Longer than a place name is ever going to need to be. */
    const val MAX = 40

    /** Decimal degrees such as "51.5074, -0.1278". */
    private val COORDINATE = Regex("[-+]?\\d{1,3}\\s*[.,]\\s*\\d{2,}")
    /** Degrees, minutes or seconds written out, however they are spelled. */
    private val DEGREES = Regex("[°º′″'\"]")
    /** An Open Location Code, which pins a spot to a few metres. */
    private val PLUS_CODE = Regex(
        "[23456789CFGHJMPQRVWX]{2,8}\\+[23456789CFGHJMPQRVWX]{0,3}",
        RegexOption.IGNORE_CASE,
    )
    /** What a street number looks like: leading digits, then a space, then words. */
    private val HOUSE_NUMBER = Regex("^\\s*\\d+[A-Za-z]?\\s+\\S")

    /**
     * Builds the default label from address parts: the area name and its
     * city, nothing more. A part that does not pass [sanitize] is skipped.
     *
     * Null when nothing usable comes back.
     */
    fun fromAddress(
        subLocality: String?,
        locality: String?,
        adminArea: String?,
        countryName: String?,
    ): String? {
        // The raw part is kept, not its sanitized form; the joined text is sanitized again below.
        val place = listOf(subLocality, locality).firstOrNull { !it.isNullOrBlank() && sanitize(it) != null }
        // Locality is skipped when it already became the place, so a label never reads "X, X".
        val region = listOf(locality.takeIf { it != place }, adminArea, countryName)
            .firstOrNull { !it.isNullOrBlank() && sanitize(it) != null }
        // The pair can exceed MAX even when each part fits (two 25-character names joined make
        // 52), so the place alone is tried next, then the region alone.
        return sanitize(listOfNotNull(place, region).joinToString(", "))
            ?: sanitize(place ?: "") ?: sanitize(region ?: "")
    }

    /**
     * The one test a label must pass. Returns the cleaned label, or null if
     * it has no business attaching to a place.
     */
    fun sanitize(input: String): String? {
        // Whitespace runs collapse first, so a tab or newline becomes one space and the length
        // limit applies to the cleaned text.
        val label = input.replace(Regex("\\s+"), " ").trim()
        if (label.isEmpty() || label.length > MAX) return null
        if (label.any { it.isISOControl() }) return null
        if (COORDINATE.containsMatchIn(label) ||
            DEGREES.containsMatchIn(label) ||
            PLUS_CODE.containsMatchIn(label) ||
            HOUSE_NUMBER.containsMatchIn(label)
        ) return null
        // A short place name has no business carrying more than three digits.
        if (label.count { it.isDigit() } > 3) return null
        return label
    }
}
