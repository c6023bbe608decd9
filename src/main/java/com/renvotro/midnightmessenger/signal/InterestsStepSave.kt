/*
 * Stores the picked interests in three places: SetupPicks, community tags in the onboarding prefs,
 * and the profile's interest fields. The profile also keeps migrated legacy interests within the
 * remaining room. onDone runs only when the profile edit reports no error.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ProfileInterestCatalog

internal suspend fun saveInterestsStep(
    context: Context,
    onDone: () -> Unit,
    picked: MutableState<List<String>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // SetupPicks and the prefs are written before the profile edit, so they keep the new picks
    // even if the edit fails.
    SetupPicks.picked = picked.value
    CommunityOnboardingPrefs.setInterests(
        context, OnboardingCommunities.communityTags(picked.value),
    )
    val interestKeys = OnboardingCommunities.profileIds(picked.value)
    error.value = SignalMessaging.editOwnProfile(context) { profile ->
        val migrated = ProfileInterestCatalog.migrate(
            profile.details.interestIds,
            profile.details.interests,
        )
        // Legacy interests fill whatever room is left up to 12 in total.
        val customBudget = (12 - interestKeys.size).coerceAtLeast(0)
        // With 9 keys the budget is 3, so only the first 3 legacy labels are kept. With 12 or more
        // keys, none are kept.
        val migratedCustom = migrated.legacy.take(customBudget)
        val selection = ProfileInterestCatalog.Selection(interestKeys, migratedCustom)
        copyDetails(
            profile,
            profile.details.copy(
                interests = ProfileInterestCatalog.wireLabels(selection),
                interestIds = interestKeys,
            ),
        )
    }
    busy.value = false
    if (error.value == null) onDone()
}
