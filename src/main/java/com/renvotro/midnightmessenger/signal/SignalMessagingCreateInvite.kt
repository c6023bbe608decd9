package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException

/** Create an invite code together with the number of invites left. Refuses
 *  clearly when there's no account yet or the server won't issue one. */
suspend fun SignalMessaging.createInvite(): Result<Pair<String?, Int?>> {
    // Without an account, no invite is requested.
    val mine = account ?: return Result.failure(IllegalStateException(  words(R.string.notif_err_set_up_chats_first)))
    return try {
        // The disclosure that comes with the invite is published for the UI.
        val pair = mine.founding.createInviteWithDisclosure()?.let { invite ->
            inviteDisclosure.value = invite.disclosure
            invite.code to invite.left
        } ?: (null to null)
        // When the server issues no invite, this still succeeds, with both code and count null.
        Result.success(pair)
    } catch (exc: Exception) {
        // A 429 means the invite limit is used up; that gets its own text.
        val cap = (exc as? RelayException)?.status == 429
        // Every failure, relay or not, comes back as IllegalStateException carrying display text.
        Result.failure(IllegalStateException(
            if (cap) words(R.string.notif_err_invites_used)  else describe(exc),
        ))
    }
}
