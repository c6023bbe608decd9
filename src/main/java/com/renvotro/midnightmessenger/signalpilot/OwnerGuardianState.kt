package com.renvotro.midnightmessenger.signalpilot

/**
 * The owner's live view of their set — pure function of `OwnerGuardians.start`,
 * `invite`, `onAnswer`, `distribute`, `rotate`.
 */
data class OwnerGuardianState(
    val setId: String,
    val threshold: Int = 3,
    /** How many pieces were sent at the last distribute(). 0 = not yet distributed. */
    val count: Int = 0,
    val guardians: List<GuardianSlot> = emptyList(),
    /** Set ids retired by rotate(), oldest first. */
    val retiredSetIds: List<String> = emptyList(),
) {
    /**
     * Becomes true once any pieces go out; rotate starts again at zero.
     */
    val distributed: Boolean get() = count > 0
    fun slot(accountId: String) = guardians.firstOrNull { it.accountId == accountId }
    /**
     * Only helpers currently holding a piece of this set id.
     */
    val holders get() = guardians.filter { it.status == GuardianStatus.HOLDS_PIECE }
}
