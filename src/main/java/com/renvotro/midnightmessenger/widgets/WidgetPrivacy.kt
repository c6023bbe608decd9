package com.renvotro.midnightmessenger.widgets

/**
 * **The one boundary.** Everything here takes a [WidgetSnapshot] (already
 * decrypted) and gates it on a setting; nothing here touches disk, Keystore or
 * the app graph, so the entire matrix can be exercised against plain data.
 */
object WidgetPrivacy {
    /** The names one favourites widget is allowed to render. */
    fun favourites(settings: WidgetSettings, appLockOn: Boolean): FavouriteDisplay = when {
        // The lock check runs first so HIDDEN outranks NO_NAMES. With hideWhenLocked off, a locked
        // app falls through to the names setting.
        appLockOn && settings.hideWhenLocked -> FavouriteDisplay.HIDDEN
        settings.hideNames -> FavouriteDisplay.NO_NAMES
        else -> FavouriteDisplay.FULL
    }

    /**
     * The favourites one widget may show at [limit] cells, already redacted to
     * the caller's [display]. Tap targets are slots — positions — so they
     * survive redaction: a nameless cell still opens *a* chat when tapped.
     */
    fun shown(snapshot: WidgetSnapshot, display: FavouriteDisplay, limit: Int): List<ShownPerson> {
        if (display == FavouriteDisplay.HIDDEN) return emptyList()
        // Sorting before take keeps the lowest slots. The index is the position in this list, so
        // slots 2, 5, 7 read as favourites 1, 2, 3.
        return snapshot.favourites.sortedBy { it.slot }.take(limit).mapIndexed { index, person ->
            val full = display == FavouriteDisplay.FULL
            ShownPerson(
                slot = person.slot,
                label = if (full) person.name else null,
                initial = initial(person.name),
                photoJpeg = person.photoJpeg,
                avatarId = person.avatarId,
                canCall = person.canCall,
                description = if (full) "Open the chat with ${person.name}" else "Open favourite ${index + 1}",
            )
        }
    }

    /**
     * "A" / "S" — deterministic from the name, and nothing else drawn.
     * A leading "@" is skipped. Null when no letter or digit is in the name.
     */
    fun initial(name: String?): String? {
        // "  @alice" gives "A". A blank name or one of only symbols gives null.
        val trimmed = name?.trim()?.removePrefix("@") ?: return null
        val lead = trimmed.firstOrNull { it.isLetterOrDigit() } ?: return null
        return lead.uppercaseChar().toString()
    }
}
