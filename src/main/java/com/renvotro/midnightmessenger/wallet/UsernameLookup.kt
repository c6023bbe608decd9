package com.renvotro.midnightmessenger.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Resolves the typed username to a contact, then loads the wallets that contact has shared for this chain and
 * network and whether a wallet request is already pending. */
internal suspend fun lookUpUsername(
    context: Context, chain: String, network: String,
    input: MutableState<String>, busy: MutableState<Boolean>,
    message: MutableState<String?>, found: MutableState<Pair<String, String>?>,
    sharedAddresses: MutableState<List<String>>, requestAsked: MutableState<Boolean>,
) {
    // Any failure of the lookup is reported the same way as an unknown username.
    val account = runCatching { SignalMessaging.findContact(context, input.value) }.getOrNull()
    // The button is released before branching, so every outcome, including a failed lookup,
    // re-enables it.
    busy.value = false
    if (account == null) {
        message.value = context.getString(R.string.wal_username_not_found, input.value)
    } else if (account.accountId == SignalMessaging.myAccountId()) {
        message.value = context.getString(R.string.wal_username_is_you)
    } else {
        // The contact stays selected even with no shared wallets, so a wallet request can still be
        // sent.
        found.value = account.accountId to "@${input.value}"
        sharedAddresses.value = SignalMessaging.walletsOf(account.accountId, chain, network)
        requestAsked.value = SignalMessaging.hasPendingWalletRequest(account.accountId, chain, network)
        // An empty list leaves the address picker empty and explains why, instead of showing
        // nothing.
        if (sharedAddresses.value.isEmpty()) {
            message.value = context.getString(R.string.wal_username_not_shared, input.value, networkLabel(context, chain, network))
        }
    }
}
