/*
 * Runs one account-deletion attempt and writes its outcome into shared Compose state. A failure
 * carrying OwnsCommunitiesException fills owned with its listings and leaves error null, so a
 * later call can pass act as true.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OwnsCommunitiesException
import com.renvotro.midnightmessenger.signalpilot.SignInApi

/** Try delete, route owner-blocked error, or write message to error state. */
internal suspend fun deleteAccountAndReport(
    context: Context,
    transfer: String,
    local: Boolean,
    alsoWallet: Boolean,
    owned: MutableState<List<SignInApi.OwnedListing>?>,
    deleteListings: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    asking: MutableState<Boolean>,
) {
    // act is true only once an earlier blocked attempt has filled owned and the user has chosen
    // deleteListings.
    val act = owned.value != null && deleteListings.value
    val res = SignalMessaging.deleteAccountWithListings(context, transfer, act, local, alsoWallet)
    val err = res.exceptionOrNull()
    val msg = when {
        err == null -> null
        err is OwnsCommunitiesException -> { owned.value = err.listings; null }
        else -> err.message ?: context.getString(R.string.prof_failed_try_again)
    }
    error.value = msg
    busy.value = false
    // On failure asking stays true, which keeps the confirmation open.
    if (res.isSuccess) asking.value = false
}
