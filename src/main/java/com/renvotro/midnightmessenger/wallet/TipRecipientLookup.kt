/*
 * Resolves a tip recipient for a user and reports the outcome through the state values missing,
 * found, asked or unshared. The account id is set as soon as the contact is known.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Looks up the contact's shared wallets and picks the first address that fits the tip kind. */
internal suspend fun tipRecipientLookup(
    activity: MidnightTestWalletActivity,
    user: String,
    privateTip: Boolean,
    onFound: (recipient: String, label: String) -> Unit,
    state: MutableState<String>,
    accountId: MutableState<String?>,
) {
    // Any exception from the contact lookup is handled the same way as a missing contact.
    val contactResult = runCatching { SignalMessaging.findContact(activity.applicationContext, user) }
    val contact = contactResult.getOrNull()
    if (contact == null) {
        state.value = "missing"
    } else {
        accountId.value = contact.accountId
        val wallets = SignalMessaging.walletsOf(contact.accountId, "midnight", MidnightTestWalletActivity.NETWORK.id)
        // For private tips, each candidate is checked with TestDollar.recipientFits. For other
        // tips, the candidate must match the network's unshielded address pattern.
        val address = wallets.firstOrNull { candidate ->
            if (privateTip) {
                TestDollar.recipientFits(true, candidate, MidnightTestWalletActivity.NETWORK)
            } else {
                MidnightTestWalletActivity.NETWORK.unshieldedAddress.matches(candidate)
            }
        }
        if (address != null) {
            state.value = "found"
            onFound(address, "@$user")
        } else {
            // When no address fits, an outstanding wallet request turns the result into asked
            // rather than unshared.
            val pending = SignalMessaging.hasPendingWalletRequest(
                contact.accountId,
                "midnight",
                MidnightTestWalletActivity.NETWORK.id,
            )
            state.value = if (pending) "asked" else "unshared"
        }
    }
}
