package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/** Plain-word readout for one sealed group, or null when there is no account or no status for the group. */
internal suspend fun sealedGroupReceipt(groupId: String): Triple<String, String, Boolean>? {
	val account = SignalMessaging.account ?: return null
	if (account.sealedSenderEnabled()) {
		// A failed refresh is ignored, and the group status is still read below.
		runCatching { account.refreshSealedGroupsOffered() }
	}
	return account.sealedGroupStatus(groupId)?.let { SealedSenderText.groupReceipt(it) }
}
