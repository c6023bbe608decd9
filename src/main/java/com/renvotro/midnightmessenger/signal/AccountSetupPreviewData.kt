package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignInApi

/**
 * Preview state for the account setup screens, bundled so a preview can be resting in any step.
 */
class AccountSetupPreviewData internal constructor(
    /** The committed string, or "" for an empty field. */
    val username: String = "Maya",
    val availability: SignInApi.Availability? = SignInApi.Availability.Available("maya", "Maya"),
    val emailAvailable: Boolean = true,
    val emailSent: Boolean = false,
    val passkeyAvailable: Boolean = true,
    val founder: SignInApi.Founder? = SignInApi.Founder("rowan", "Rowan", "0".repeat(32), "cell-sfo"),
    val recoveryCode: String? = "ABCD-EFGH-JKMN-PQRS-TVWX-YZ",
    val picked: List<String> = listOf("travel", "privacy", "coffee", "meeting-people"),
    val communities: List<DirectoryCommunity> = SAMPLE_COMMUNITIES,
    val verifiedAdult: Boolean = false,
    /** Which sign-in screen the preview shows. */
    internal val signInScreen: SignInScreen = SignInScreen.USERNAME,
    /** How many communities were joined; the Summary omits that row when it is zero. */
    val joined: Int = 3,
) {
    /**
     * The default `communities` parameter reads SAMPLE_COMMUNITIES, so editing a row here changes
     * every preview that does not pass its own list. The list is built once, when the companion is
     * first used, and the same instance is shared by every preview.
     */
    companion object {
        /** Sample directory rows for previews. */
        val SAMPLE_COMMUNITIES =
            listOf(
                DirectoryCommunity("c1", "help", "Help / How It Works", "Questions about CarrierMSG, answered by people and an AI host.", true, 1, "help", null, true),
                DirectoryCommunity("c2", "builders", "Blockchain Builders", "Building with zero-knowledge proofs.", true, 2, "builders"),
                DirectoryCommunity("c3", "travel", "Travel", "Trips, tips and meetups.", true, 3, "travel"),
                DirectoryCommunity("c4", "singles", "Adult Community 18+", "Meet people. Verified 18+ only.", true, 8, "singles", "18+"),
                DirectoryCommunity("c5", "espanol", "Español", "Solo en español.", true, 5, "spanish"),
                DirectoryCommunity("c6", "midnight", "Midnight", "News and talk about blockchains.", true, 7, "midnight"),
            )
    }
}
