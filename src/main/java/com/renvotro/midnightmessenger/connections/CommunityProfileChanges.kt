/*
 * Finds which profile fields differ between a saved profile and a draft, and can put one saved
 * field back into the draft. between() detects each difference through restore(): a field counts
 * as changed when copying its saved value into the draft yields an unequal profile, so detection
 * and per-field revert share the same field mapping. display() then formats both sides of every
 * changed field for showing to the user.
 */
package com.renvotro.midnightmessenger.connections

/**
 * Computes the per-field difference between the saved profile and a draft,
 * with the before and after values formatted for display.
 */
internal object CommunityProfileChanges {
    /**
     * Results follow the enum's declaration order. For example, a saved name of "" and a draft
     * name of "Ana" make restore() return a profile unequal to the draft, giving a NAME change
     * from "Not added" to "Ana".
     */
    fun between(saved: CommunityProfile, draft: CommunityProfile): List<CommunityFieldChange> =
        CommunityProfileField.entries
            .filter { restore(draft = draft, saved = saved, field = it) != draft }
            .map { CommunityFieldChange(field = it, before = display(saved, it), after = display(draft, it)) }

    /** Copies one field from [saved], leaving every other draft choice intact. */
    fun restore(draft: CommunityProfile, saved: CommunityProfile, field: CommunityProfileField): CommunityProfile =
        when (field) {
            CommunityProfileField.NAME -> draft.copy(name = saved.name)
            CommunityProfileField.INTRODUCTION -> draft.copy(introduction = saved.introduction)
            CommunityProfileField.PURPOSE -> draft.copy(purpose = saved.purpose)
            CommunityProfileField.INTERESTS -> draft.copy(interests = saved.interests.toSet())
            CommunityProfileField.PURPOSE_PRIORITY -> draft.copy(purposePriority = saved.purposePriority)
            CommunityProfileField.INTEREST_PRIORITY -> draft.copy(interestPriority = saved.interestPriority)
            CommunityProfileField.ID_PRIORITY -> draft.copy(governmentIdPriority = saved.governmentIdPriority)
        }

    /**
     * Both sides of a change are formatted here, so empty text and an empty interest set read the
     * same before and after.
     */
    private fun display(profile: CommunityProfile, field: CommunityProfileField): String = when (field) {
        CommunityProfileField.NAME -> profile.name.ifEmpty { "Not added" }
        CommunityProfileField.INTRODUCTION -> profile.introduction.ifEmpty { "Not added" }
        CommunityProfileField.PURPOSE -> profile.purpose.label
        // Sorting by ordinal keeps the text independent of set iteration order; a set of MUSIC and
        // OUTDOORS shows as "Outdoors · Music".
        CommunityProfileField.INTERESTS -> profile.interests
            .sortedBy { it.ordinal }
            .joinToString(" · ") { it.label }
            .ifEmpty { "None selected" }
        CommunityProfileField.PURPOSE_PRIORITY -> profile.purposePriority.label
        CommunityProfileField.INTEREST_PRIORITY -> profile.interestPriority.label
        // The suffix is always appended, whatever priority is chosen.
        CommunityProfileField.ID_PRIORITY -> "${profile.governmentIdPriority.label} · Not verified here"
    }
}
