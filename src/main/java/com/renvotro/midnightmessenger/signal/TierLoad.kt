/*
 * Four states for fetching the user's tier: loading, loaded (connections may be null), not on the
 * server, or failed with a message.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.Reputation
import com.renvotro.midnightmessenger.signalpilot.VerificationTiers

/** Load state of the user's verification tier. */
sealed interface TierLoad {
    data object Loading : TierLoad
    data class Loaded(val mine: VerificationTiers.Mine, val connections: Reputation.Connections?) : TierLoad
    data object NotOnServer : TierLoad
    data class Failed(val message: String) : TierLoad
}
