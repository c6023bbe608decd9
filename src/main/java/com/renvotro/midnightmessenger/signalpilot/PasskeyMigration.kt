package com.renvotro.midnightmessenger.signalpilot

/** Moves the account's sign-in passkeys from the old relying-party domain to the new one. Pure, so the
 * once-per-stage prompting is testable without a UI. */
internal object PasskeyMigration {

    const val PROMINENT_FROM = 1_796_083_200_000L   // start of the prominent stage
    const val ENDED_AT = 1_798_761_600_000L         // end of the migration

    enum class Stage { GENTLE, PROMINENT, ENDED }

    fun stage(nowMs: Long): Stage = when {
        nowMs >= ENDED_AT -> Stage.ENDED
        nowMs >= PROMINENT_FROM -> Stage.PROMINENT
        else -> Stage.GENTLE
    }

    /** True when every key reports its domain and none of them is on the new domain yet. A key whose domain is
     * unreported never triggers the prompt. */
    fun needsNewPasskey(passkeys: List<SignInApi.Passkey>): Boolean {
        if (passkeys.isEmpty() || passkeys.any { !it.rpIdReported }) return false
        return passkeys.none { it.rpId == "relay.example" }
    }

    /** The reported keys on the old domain, once a reported key on the new domain exists; empty until then. */
    fun removable(passkeys: List<SignInApi.Passkey>): List<SignInApi.Passkey> {
        val hasNew = passkeys.any { it.rpIdReported && it.rpId == "relay.example" }
        if (!hasNew) return emptyList()
        return passkeys.filter { it.rpIdReported && it.rpId == "app.example" }
    }

    fun shouldPrompt(passkeys: List<SignInApi.Passkey>, nowMs: Long, shownStages: Set<Stage>): Boolean =
        needsNewPasskey(passkeys) && stage(nowMs) !in shownStages
}
